/*
 * Asks the user to confirm a call-back request to a team. newInstance stores the team id and an
 * alerting flag as fragment arguments, and onCreateDialog reads them and looks up the team's name
 * in the live client's team map for the message. When the user confirms and alerting is set,
 * marking an existing request, the current presence message's recipients first get an abort tagged
 * "ALERT" and the live client is refreshed; then a new ALERT carrying the team id is sent. Cancel
 * does nothing.
 */
package io.pristine.eyesight.presentation;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;

import io.pristine.eyesight.R;
import io.pristine.eyesight.api.logging.FileLogger;
import io.pristine.eyesight.api.model.ApiServiceHolder;
import io.pristine.eyesight.api.model.Client;
import io.pristine.eyesight.api.model.Message2;
import io.pristine.eyesight.api.model.Team;
import io.pristine.eyesight.api.service.EyeSightApiService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RequestCallDialog extends AppCompatDialogFragment {

    private EyeSightApiService apiService;
    private String teamId;

    /**
     * Values go into the arguments Bundle rather than fields, so they survive the fragment being
     * recreated by the framework.
     */
    public static DialogFragment newInstance(final String teamId, final boolean alerting) {
        final RequestCallDialog fragment = new RequestCallDialog();

        final Bundle args = new Bundle();
        args.putString("teamId", teamId);
        args.putBoolean("alerting", alerting);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach( final Context context) {
        super.onAttach(context);
        final Activity activity = (Activity) context;
        this.apiService = ((ApiServiceHolder) activity.getApplication()).getApiService();
    }

    @Override
    public Dialog onCreateDialog( final Bundle savedInstanceState) {

        final ApiServiceHolder holder = (ApiServiceHolder) getActivity().getApplication();
        // Stored in a field because the confirm listener reads it when it builds the alert.
        teamId = getArguments().getString("teamId");
        // The team id must be in the team map, since the result is dereferenced for its name on
        // the next line.
        final Team team = holder.getApiService().getLiveClient().getTeamMap().get(getArguments().getString("teamId"));
        final String teamName = team.name.get();
        final boolean alerting = getArguments().getBoolean("alerting");

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.request_call_back)
                .setMessage(getActivity().getString(R.string.request_call, teamName, alerting ? getString(R.string.existing_request) : ""))
                .setPositiveButton(getActivity().getString(R.string.request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick( final DialogInterface dialog,  final int id) {
                        final EyeSightApiService service = holder.getApiService();
                        if (alerting) {
                            final Client client = service.getLiveClient().getSelfClient().get();
                            final Message2 presence = client.presence.get();
                            // Withdraws the earlier alert from the recipients of the current
                            // presence message before the new one is sent below.
                            service.getWebSocketClient().sendAbort(presence.getRecipients(), "ALERT");
                            service.getLiveClient().refresh();
                        }
                        FileLogger.info("[ACDF]", "Sending ALERT " + teamId);
                        // Builds the payload with a single team, e.g. {"teamIds": ["t1"]}; the
                        // double-brace initializers create anonymous subclasses of HashMap and
                        // ArrayList.
                        final Map<String, List<String>> props = new HashMap<String, List<String>>() {
                            {
                                put("teamIds", new ArrayList<String>() {
                                    {
                                        add(teamId);
                                    }
                                });
                            }
                        };

                        service.getWebSocketClient().sendAlert(props);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick( final DialogInterface dialog,  final int id) {
                        // User cancelled the dialog, do nothing
                    }
                }).create();
    }
}
