/*
 * Provides an editing screen for voice input settings: the constructor copies the stored input
 * mode, microphone and processing values into working fields, and the buttons built in
 * method_25426 change only those fields. Because each stepper label is fixed text, every step
 * tears down and rebuilds the whole widget set. Apply copies the working values into
 * FabricVoiceSettings and pushes them to the voice client, optionally restarting the microphone.
 * Each frame, method_25394 also draws a live level meter from the client's microphone telemetry.
 */
package com.norvelio.voice.fabric.screen;

import com.norvelio.voice.api.model.InputMode;
import com.norvelio.voice.client.NorvelioVoiceClient;
import com.norvelio.voice.client.audio.MicrophoneProcessingSettings;
import com.norvelio.voice.client.audio.MicrophoneTelemetry;
import com.norvelio.voice.fabric.config.FabricVoiceSettings;

import java.util.List;
import java.util.Locale;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

public final class VoiceSettingsScreen extends class_437 {
	private final class_437 parent;
	private final NorvelioVoiceClient voice;
	private final FabricVoiceSettings settings;

	/**
	 * Working copy of the settings; these fields are written back only in apply, so leaving
	 * through Done drops any edits not yet applied.
	 */
	private InputMode inputMode;
	private String microphoneMixer;
	private boolean automaticSensitivity;
	private float manualGateDbFs;
	private boolean automaticGain;
	private float manualGainDb;
	private float targetSpeechDbFs;
	private boolean limiterEnabled;
	private float limiterCeilingDbFs;
	private int hangoverMillis;

	private class_4185 inputModeButton;
	private class_4185 microphoneButton;
	private class_4185 autoSensitivityButton;
	private class_4185 autoGainButton;
	private class_4185 limiterButton;

	/**
	 * Snapshots the settings once here, so later changes to the settings object are not reflected
	 * until the screen is reopened.
	 */
	public VoiceSettingsScreen(class_437 parent, NorvelioVoiceClient voice, FabricVoiceSettings settings) {
		super(class_2561.method_43470("NorvelioVoice Settings"));
		this.parent = parent;
		this.voice = voice;
		this.settings = settings;
		this.inputMode = settings.inputMode();
		this.microphoneMixer = settings.microphoneMixer();
		MicrophoneProcessingSettings p = settings.microphoneProcessing();
		this.automaticSensitivity = p.automaticSensitivity();
		this.manualGateDbFs = p.manualGateDbFs();
		this.automaticGain = p.automaticGain();
		this.manualGainDb = p.manualGainDb();
		this.targetSpeechDbFs = p.targetSpeechDbFs();
		this.limiterEnabled = p.limiterEnabled();
		this.limiterCeilingDbFs = p.limiterCeilingDbFs();
		this.hangoverMillis = p.hangoverMillis();
	}

	@Override
	protected void method_25426() {
		// Rows are 310 wide starting 155 left of centre, so they are centred; y advances 24 within
		// a group and 30 between groups.
		int centerX = this.field_22789 / 2;
		int left = centerX - 155;
		int y = 42;

		inputModeButton = this.method_37063(class_4185.method_46430(inputModeText(), button -> {
			// Any mode other than PTT flips to PTT, so the toggle only alternates between these
			// two modes.
			inputMode = inputMode == InputMode.PTT ? InputMode.OPEN_MIC : InputMode.PTT;
			button.method_25355(inputModeText());
		}).method_46434(left, y, 310, 20).method_46431());
		y += 24;

		microphoneButton = this.method_37063(class_4185.method_46430(microphoneText(), button -> {
			cycleMicrophone();
			button.method_25355(microphoneText());
		}).method_46434(left, y, 310, 20).method_46431());
		y += 30;

		autoSensitivityButton = this.method_37063(class_4185.method_46430(autoSensitivityText(), button -> {
			automaticSensitivity = !automaticSensitivity;
			button.method_25355(autoSensitivityText());
		}).method_46434(left, y, 310, 20).method_46431());
		y += 24;
		// Clamping lives in the setter, so a step past a bound is pulled back: at -5, pressing +
		// gives -4, stored as -5.
		addStepper(left, y, "Manual gate", () -> manualGateDbFs, value -> manualGateDbFs = clamp(value, -80.0F, -5.0F), 1.0F, " dBFS");
		y += 30;

		autoGainButton = this.method_37063(class_4185.method_46430(autoGainText(), button -> {
			automaticGain = !automaticGain;
			button.method_25355(autoGainText());
		}).method_46434(left, y, 310, 20).method_46431());
		y += 24;
		addStepper(left, y, "Manual gain", () -> manualGainDb, value -> manualGainDb = clamp(value, -18.0F, 24.0F), 1.0F, " dB");
		y += 24;
		addStepper(left, y, "Target speech", () -> targetSpeechDbFs, value -> targetSpeechDbFs = clamp(value, -35.0F, -8.0F), 1.0F, " dBFS");
		y += 30;

		limiterButton = this.method_37063(class_4185.method_46430(limiterText(), button -> {
			limiterEnabled = !limiterEnabled;
			button.method_25355(limiterText());
		}).method_46434(left, y, 310, 20).method_46431());
		y += 24;
		// The half-decibel step from the -0.1 ceiling gives -0.6, -1.1 and so on; pressing + at
		// -0.1 gives 0.4, clamped back to -0.1.
		addStepper(left, y, "Limiter ceiling", () -> limiterCeilingDbFs, value -> limiterCeilingDbFs = clamp(value, -12.0F, -0.1F), 0.5F, " dBFS");
		y += 24;
		// Kept between 0 and 1000 in steps of 50, so ten presses of - from 400 stop at 0.
		addIntStepper(left, y, "VAD hangover", () -> hangoverMillis, value -> hangoverMillis = Math.max(0, Math.min(1000, value)), 50, " ms");
		y += 34;

		// The bottom row is 100 + 5 + 140 + 5 + 60 = 310 wide, matching the rows above.
		this.method_37063(class_4185.method_46430(class_2561.method_43470("Apply"), button -> apply(false))
			.method_46434(left, y, 100, 20)
			.method_46431());
		this.method_37063(class_4185.method_46430(class_2561.method_43470("Apply + Restart Mic"), button -> apply(true))
			.method_46434(left + 105, y, 140, 20)
			.method_46431());
		this.method_37063(class_4185.method_46430(class_2561.method_43470("Done"), button -> method_25419())
			.method_46434(left + 250, y, 60, 20)
			.method_46431());
	}

	@FunctionalInterface
	private interface FloatGetter { float get(); }
	@FunctionalInterface
	private interface FloatSetter { void set(float value); }
	@FunctionalInterface
	private interface IntGetter { int get(); }
	@FunctionalInterface
	private interface IntSetter { void set(int value); }

	/**
	 * Lays out a minus button at x, a 246-wide label at x+32 and a plus button at x+282. The
	 * label's action does nothing, and its text is captured when built, which is why every step
	 * calls refreshWidgets.
	 */
	private void addStepper(int x, int y, String label, FloatGetter getter, FloatSetter setter, float step, String suffix) {
		this.method_37063(class_4185.method_46430(class_2561.method_43470("-"), button -> {
			setter.set(getter.get() - step);
			refreshWidgets();
		}).method_46434(x, y, 28, 20).method_46431());
		this.method_37063(class_4185.method_46430(class_2561.method_43470(label + ": " + format(getter.get()) + suffix), button -> { }).method_46434(x + 32, y, 246, 20).method_46431());
		this.method_37063(class_4185.method_46430(class_2561.method_43470("+"), button -> {
			setter.set(getter.get() + step);
			refreshWidgets();
		}).method_46434(x + 282, y, 28, 20).method_46431());
	}

	private void addIntStepper(int x, int y, String label, IntGetter getter, IntSetter setter, int step, String suffix) {
		this.method_37063(class_4185.method_46430(class_2561.method_43470("-"), button -> {
			setter.set(getter.get() - step);
			refreshWidgets();
		}).method_46434(x, y, 28, 20).method_46431());
		this.method_37063(class_4185.method_46430(class_2561.method_43470(label + ": " + getter.get() + suffix), button -> { }).method_46434(x + 32, y, 246, 20).method_46431());
		this.method_37063(class_4185.method_46430(class_2561.method_43470("+"), button -> {
			setter.set(getter.get() + step);
			refreshWidgets();
		}).method_46434(x + 282, y, 28, 20).method_46431());
	}

	// Rebuilds all widgets so stepper labels show the updated values.
	private void refreshWidgets() {
		// Clearing first stops a second copy of every widget from being added. Values survive the
		// rebuild because they live in the screen's fields, not in the widgets.
		this.method_37067();
		this.method_25426();
	}

	/**
	 * An empty device list resets the choice to the blank name, which microphoneText shows as the
	 * system default.
	 */
	private void cycleMicrophone() {
		List<String> devices = voice.availableMicrophones();
		if (devices.isEmpty()) {
			microphoneMixer = "";
			return;
		}
		int current = devices.indexOf(microphoneMixer);
		// An unlisted or null name gives index -1, so (-1 + 1) % size selects the first device;
		// from the last device the modulo wraps back to index 0.
		microphoneMixer = devices.get((current + 1) % devices.size());
	}

	/**
	 * Saves to the settings object first, then updates the live client with the same values and
	 * the same processing instance.
	 */
	private void apply(boolean restartMicrophone) {
		MicrophoneProcessingSettings processing = new MicrophoneProcessingSettings(
			automaticSensitivity,
			manualGateDbFs,
			automaticGain,
			manualGainDb,
			targetSpeechDbFs,
			limiterEnabled,
			limiterCeilingDbFs,
			hangoverMillis
		);
		settings.setInputMode(inputMode);
		settings.setMicrophoneMixer(microphoneMixer);
		settings.setMicrophoneProcessing(processing);

		voice.setInputMode(inputMode);
		voice.setMicrophoneMixer(microphoneMixer);
		voice.setMicrophoneProcessingSettings(processing);

		// Restarting is skipped when there is no current session; a failure is only logged, and
		// the settings already saved and pushed stay in place.
		if (restartMicrophone && voice.currentSession() != null) {
			try {
				voice.restartMicrophone();
			} catch (Exception exception) {
				System.err.println("[NorvelioVoice] Could not restart microphone: " + exception.getMessage());
			}
		}
	}

	@Override
	public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
		super.method_25394(graphics, mouseX, mouseY, partialTick);
		// Draws the screen title centred, 16 pixels from the top.
		graphics.method_27534(this.field_22793, this.field_22785, this.field_22789 / 2, 16, 0xFFFFFFFF);

		MicrophoneTelemetry telemetry = voice.microphoneTelemetry();
		int meterWidth = 220;
		int x = this.field_22789 / 2 - meterWidth / 2;
		int y = this.field_22790 - 50;
		// The meter is 220 pixels wide, so a normalized level of 0.5 fills 110; the fill is
		// clamped to 0 through 220 below.
		int filled = Math.round(meterWidth * telemetry.normalizedMeter());
		graphics.method_25294(x, y, x + meterWidth, y + 8, 0xFF333333);
		// Green while the gate is open, grey otherwise, drawn over the dark background bar.
		graphics.method_25294(x, y, x + Math.max(0, Math.min(meterWidth, filled)), y + 8, telemetry.gateOpen() ? 0xFF55FF55 : 0xFFAAAAAA);
		String meterText = "Mic " + Math.round(telemetry.rmsDbFs()) + " dBFS"
			+ " \u2022 Gain " + formatSigned(telemetry.appliedGainDb()) + " dB"
			+ " \u2022 VAD " + (telemetry.gateOpen() ? "OPEN" : "CLOSED");
		graphics.method_25300(this.field_22793, meterText, this.field_22789 / 2, y - 11, 0xFFD0D0D0);
	}

	@Override
	public void method_25419() {
		// Returns to the screen that opened this one without calling apply.
		class_310.method_1551().method_1507(parent);
	}

	private class_2561 inputModeText() {
		return class_2561.method_43470("Input mode: " + (inputMode == InputMode.PTT ? "Push-to-Talk" : "Open Mic"));
	}

	private class_2561 microphoneText() {
		// Long names are cut to 39 characters plus "...", so a 50-character name displays as 42
		// characters.
		String display = microphoneMixer == null || microphoneMixer.isBlank() ? "System default" : microphoneMixer;
		if (display.length() > 42) {
			display = display.substring(0, 39) + "...";
		}
		return class_2561.method_43470("Microphone: " + display);
	}

	private class_2561 autoSensitivityText() {
		return class_2561.method_43470("Automatic sensitivity: " + onOff(automaticSensitivity));
	}

	private class_2561 autoGainText() {
		return class_2561.method_43470("Automatic gain: " + onOff(automaticGain));
	}

	private class_2561 limiterText() {
		return class_2561.method_43470("Peak limiter: " + onOff(limiterEnabled));
	}

	private static String onOff(boolean value) {
		return value ? "ON" : "OFF";
	}

	private static String format(float value) {
		// Values within 0.01 of a whole number print without decimals: -12.0 gives "-12", while
		// -0.1 gives "-0.1" and 2.96 gives "3.0".
		return Math.abs(value - Math.round(value)) < 0.01F ? Integer.toString(Math.round(value)) : String.format(Locale.ROOT, "%.1f", value);
	}

	private static String formatSigned(float value) {
		String formatted = format(value);
		// Only positive values gain a plus sign, so 3 shows as "+3" while 0 and -2.5 stay "0" and
		// "-2.5".
		return value > 0.0F ? "+" + formatted : formatted;
	}

	private static float clamp(float value, float min, float max) {
		return Math.max(min, Math.min(max, value));
	}
}
