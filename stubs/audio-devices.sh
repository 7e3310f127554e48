#!/usr/bin/env bash
# Stand-in sound hardware: a PulseAudio daemon with two null sinks. "speaker" is the default
# output (record what the client plays from speaker.monitor); "microphone" is where a test plays
# what the client should hear, and its monitor is the default input. Java Sound reaches both
# through ALSA's "default" device. Does nothing when the daemon already runs.
set -euo pipefail

if pulseaudio --check 2>/dev/null; then
    exit 0
fi
pulseaudio -D -n --exit-idle-time=-1 \
    --load=module-native-protocol-unix \
    --load="module-null-sink sink_name=speaker" \
    --load="module-null-sink sink_name=microphone"
for _ in $(seq 50); do
    pactl info >/dev/null 2>&1 && break
    sleep 0.1
done
pactl set-default-sink speaker
pactl set-default-source microphone.monitor
