/*
 * Binds a Team to a single TextView, showing the team name as text and a lock drawable on the left
 * and start sides. The drawable is the lock when the team's type equals "private" ignoring case,
 * and lock_empty otherwise. Three observer slots watch the type field (0), the name field (1) and
 * the team itself (2). setTeamModel and the change handlers each set a bit in mDirtyFlags and
 * request a rebind. executeBindings takes and clears those bits under the lock and refreshes only
 * the parts they touch.
 */
package io.pristine.eyesight.databinding;

import android.databinding.DataBindingComponent;
import android.view.View;
import android.widget.TextView;

import io.pristine.eyesight.R;

public class TeamLayoutBinding extends android.databinding.ViewDataBinding {

    private static final android.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    private static final android.util.SparseIntArray sViewsWithIds;

    static {
        sIncludes = null;
        sViewsWithIds = null;
    }

    /**
     * Bits: 0x1 type changed, 0x2 name changed, 0x4 team replaced, 0x8 full rebind; the
     * constructor's invalidateAll replaces the initial all-ones value with 0x8.
     */
    private long mDirtyFlags = -1L;
    private io.pristine.eyesight.api.model.Team teamModel;
    private final android.widget.TextView lockView;

    public TeamLayoutBinding(DataBindingComponent bindingComponent, View root) {
        // 3 is the number of observer slots, matching localFieldIds 0 to 2 in onFieldChange.
        super(bindingComponent, root, 3);
        // With no includes and no id map, the single mapped view is the TextView kept as lockView,
        // and its tag is then cleared.
        Object[] vs = mapBindings(bindingComponent, root, 1, sIncludes, sViewsWithIds);
        this.lockView = (TextView) vs[0];
        this.lockView.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // 0x8 is in both the 0xd and 0xe masks, so the next executeBindings refreshes both the
            // drawable and the text.
            mDirtyFlags = 0x8L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Id 9 is the one this class uses for teamModel, matching notifyPropertyChanged(9); any
        // other id returns false to report that nothing was set.
        boolean variableSet = true;
        switch (variableId) {
            case 9:
                setTeamModel((io.pristine.eyesight.api.model.Team) variable);
                break;
            default:
                variableSet = false;
                break;
        }
        return variableSet;
    }

    public void setTeamModel(io.pristine.eyesight.api.model.Team teamModel) {
        // Replaces whatever is registered in slot 2 with the new team, so later changes to it
        // reach onTeamModelChanged.
        updateRegistration(2, teamModel);
        this.teamModel = teamModel;
        synchronized (this) {
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(9);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Maps each slot to its handler; an unknown slot returns false and marks nothing dirty.
        switch (localFieldId) {
            case 0:
                return onStatusChanged((android.databinding.ObservableField<java.lang.String>) object, fieldId);
            case 1:
                return onLabelChanged((android.databinding.ObservableField<java.lang.String>) object, fieldId);
            case 2:
                return onTeamModelChanged((io.pristine.eyesight.api.model.Team) object, fieldId);
        }
        return false;
    }

    private boolean onStatusChanged(android.databinding.ObservableField<java.lang.String> type, int fieldId) {
        switch (fieldId) {
            // Only fieldId 0 marks the binding dirty; any other property id returns false.
            case 0:
                synchronized (this) {
                    mDirtyFlags |= 0x1L;
                }
                return true;
        }
        return false;
    }

    private boolean onLabelChanged(android.databinding.ObservableField<java.lang.String> name, int fieldId) {
        switch (fieldId) {
            case 0:
                synchronized (this) {
                    mDirtyFlags |= 0x2L;
                }
                return true;
        }
        return false;
    }

    private boolean onTeamModelChanged(io.pristine.eyesight.api.model.Team oldValue, int fieldId) {
        switch (fieldId) {
            case 0:
                synchronized (this) {
                    mDirtyFlags |= 0x4L;
                }
                return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        // Copying and then zeroing under the lock means changes that arrive during the rest of the
        // pass set fresh bits and get their own rebind.
        long dirtyFlags = 0;
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        android.databinding.ObservableField<java.lang.String> teamModelType = null;
        boolean teamModelTypePrivate = false;
        java.lang.String teamModelTypeJavaLangStringPrivate = null;
        android.databinding.ObservableField<java.lang.String> teamModelName = null;
        java.lang.String teamModelNameGet = null;
        android.graphics.drawable.Drawable teamModelTypePrivateLockViewAndroidDrawableLock = null;
        io.pristine.eyesight.api.model.Team teamModel = this.teamModel;

        if ((dirtyFlags & 0xfL) != 0) {


            // 0xd means type changed, team replaced or full rebind. Example: if only the name
            // changes, the flags are 0x2, so this block is skipped and the drawable is left as it
            // is.
            if ((dirtyFlags & 0xdL) != 0) {

                    if (teamModel != null) {
                        // read teamModel.type
                        teamModelType = teamModel.type;
                    }
                    // Moves the slot 0 observer to the current team's type field, or to null when
                    // there is no team, so a swapped team's old field stops triggering rebinds.
                    updateRegistration(0, teamModelType);


                if (teamModelType != null) {
                    // read teamModel.type.get()
                    teamModelTypeJavaLangStringPrivate = teamModelType.get();
                }


                // A null team, a null type field or a null value all leave teamModelTypePrivate
                // false, which gives lock_empty.
                if (teamModelTypeJavaLangStringPrivate != null) {
                    // read teamModel.type.get().equalsIgnoreCase("private")
                    teamModelTypePrivate = teamModelTypeJavaLangStringPrivate.equalsIgnoreCase("private");
                }
            if((dirtyFlags & 0xdL) != 0) {
                if(teamModelTypePrivate) {
                        dirtyFlags |= 0x20L;
                }
                else {
                        dirtyFlags |= 0x10L;
                }
            }


                // read teamModel.type.get().equalsIgnoreCase("private") ? @drawable/lock : @drawable/lock_empty
                teamModelTypePrivateLockViewAndroidDrawableLock = teamModelTypePrivate ? getDrawableFromResource(lockView, R.drawable.lock) : getDrawableFromResource(lockView, R.drawable.lock_empty);
            }
            // 0xe means name changed, team replaced or full rebind.
            if ((dirtyFlags & 0xeL) != 0) {


                    if (teamModel != null) {
                        // read teamModel.name
                        teamModelName = teamModel.name;
                    }
                    updateRegistration(1, teamModelName);


                if (teamModelName != null) {
                    // read teamModel.name.get()
                    teamModelNameGet = teamModelName.get();
                }
            }
        }
        // batch finished
        if ((dirtyFlags & 0xdL) != 0) {

            // Runs under the same 0xd mask as the block that computed the drawable, so it never
            // applies a drawable that was not just computed.
            android.databinding.adapters.TextViewBindingAdapter.setDrawableLeft(this.lockView, teamModelTypePrivateLockViewAndroidDrawableLock);
            android.databinding.adapters.TextViewBindingAdapter.setDrawableStart(this.lockView, teamModelTypePrivateLockViewAndroidDrawableLock);
        }
        if ((dirtyFlags & 0xeL) != 0) {

            // A null team or name sets null text.
            android.databinding.adapters.TextViewBindingAdapter.setText(this.lockView, teamModelNameGet);
        }
    }
    public static TeamLayoutBinding bind(View view, DataBindingComponent bindingComponent) {
        // Only a view tagged "layout/team_layout_0" is accepted; any other tag, including null,
        // throws a RuntimeException.
        if (!"layout/team_layout_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new TeamLayoutBinding(bindingComponent, view);
    }
}
