/*
 * Immutable snapshot of battery readings, assembled through the fluent Builder and rendered as a
 * flat JSON object. Callers chain the setters and then call build, which copies every builder
 * field into the final fields. Fields never set keep Java defaults: null strings and zero ints.
 */
package io.pristine.eyesight.api.model;

import org.json.JSONException;
import org.json.JSONObject;

import io.pristine.eyesight.api.logging.FileLogger;

public class BatteryState {
	public final String health;
	public final int level;
	public final int scale;
	public final String chargeState;
	public final String technology;
	public final int temperature;
	public final int voltage;

	private BatteryState(Builder builder) {
		this.health = builder.health;
		this.level = builder.level;
		this.scale = builder.scale;
		this.chargeState = builder.chargeState;
		this.technology = builder.technology;
		this.temperature = builder.temperature;
		this.voltage = builder.voltage;
	}

	/**
	 * Each of the seven fields goes under its own key. With org.json, putting a null string
	 * removes the key, so unset health, chargeState or technology are absent from the output. If a
	 * put throws, the error is logged and the partly filled object is still returned instead of
	 * propagating.
	 */
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("health", health);
			json.put("level", level);
			json.put("scale", scale);
			json.put("chargeState", chargeState);
			json.put("technology", technology);
			json.put("temperature", temperature);
			json.put("voltage", voltage);
		} catch (JSONException jsonExp) {
			FileLogger.error("BAT", "Failed converting of batteryState", jsonExp);
		}
		return json;
	}

	public static class Builder {
		private String health;
		private int level;
		private int scale;
		private String chargeState;
		private String technology;
		private int temperature;
		private int voltage;

		public Builder() {}

		public Builder setHealth(String health) {
			this.health = health;
			return this;
		}

		public Builder setLevel(int level) {
			this.level = level;
			return this;
		}

		public Builder setScale(int scale) {
			this.scale = scale;
			return this;
		}

		public Builder setChargeState(String chargeState) {
			this.chargeState = chargeState;
			return this;
		}

		public Builder setTechnology(String technology) {
			this.technology = technology;
			return this;
		}

		public Builder setTemperature(int temperature) {
			this.temperature = temperature;
			return this;
		}

		public Builder setVoltage(int voltage) {
			this.voltage = voltage;
			return this;
		}

		/**
		 * Can be called more than once. Each call yields a new BatteryState from the builder's
		 * current values.
		 */
		public BatteryState build() {
			return new BatteryState(this);
		}
	}
}
