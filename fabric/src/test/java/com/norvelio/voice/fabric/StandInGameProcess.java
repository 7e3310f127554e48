package com.norvelio.voice.fabric;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One stand-in game, started as a user starts it, in its own game directory, with typed commands
 * on its standard input and its output read line by line.
 */
final class StandInGameProcess implements AutoCloseable {
    final Path dir;
    private final Process process;
    private final PrintWriter input;
    private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();

    StandInGameProcess(Path dir, String secret) throws IOException, InterruptedException {
        this.dir = dir;
        // Uses the java binary of the running JDK, and falls back to java.class.path when the
        // surefire.test.class.path property is not set.
        ProcessBuilder builder = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
                "standin.StandInGame").directory(dir.toFile()).redirectErrorStream(true);
        builder.environment().put("NORVELIO_VOICE_SECRET", secret);
        process = builder.start();
        input = new PrintWriter(process.getOutputStream(), true, StandardCharsets.UTF_8);
        InputStream output = process.getInputStream();
        // The output must be drained continuously, or the child could block once its pipe fills.
        // The thread ends when the stream closes.
        Thread.ofPlatform().daemon(true).start(() -> {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(output, StandardCharsets.UTF_8))) {
                for (String line; (line = reader.readLine()) != null; ) lines.add(line);
            } catch (IOException ignored) {
            }
        });
        // Construction returns only after the game prints its start line, so commands sent
        // afterwards reach an initialized client.
        expect("Fabric client initialized");
    }

    void send(String command) {
        input.println(command);
    }

    /**
     * Reads output until a line matches, skipping the lines before it.
     */
    Matcher expect(String regex) throws InterruptedException {
        return expect(regex, 15_000);
    }

    Matcher expect(String regex, long timeoutMs) throws InterruptedException {
        Pattern pattern = Pattern.compile(regex);
        long end = System.currentTimeMillis() + timeoutMs;
        List<String> skipped = new ArrayList<>();
        while (System.currentTimeMillis() < end) {
            // Waits only for the time that is left; null means the deadline passed with no new
            // line.
            String line = lines.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
            if (line == null) break;
            Matcher matcher = pattern.matcher(line);
            if (matcher.find()) return matcher;
            skipped.add(line);
        }
        // fail always throws. Its message lists the lines consumed while searching.
        return fail("no line matched " + regex + " in " + skipped);
    }

    /**
     * Presses and lets go a key: one queued press.
     */
    void tap(String key) {
        send("press " + key);
        send("release " + key);
    }

    /**
     * Renders one frame and returns every line printed up to its end.
     */
    String render() throws InterruptedException {
        send("render");
        StringBuilder frame = new StringBuilder();
        // Takes lines until the frame end marker, so any unread output from before the render
        // command also lands in the frame. After 15 s with no line, poll gives null and the equals
        // call throws.
        for (String line; !(line = lines.poll(15, TimeUnit.SECONDS)).equals("[frame end]"); ) {
            frame.append(line).append('\n');
        }
        return frame.toString();
    }

    /**
     * Renders until a frame holds the text.
     */
    String renderUntil(String text, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        String frame;
        while (!(frame = render()).contains(text)) {
            // The deadline is checked only after a frame fails to match, so a slow last render can
            // run past timeoutMs.
            if (System.currentTimeMillis() > end) fail("no frame showed " + text + "; last:\n" + frame);
            Thread.sleep(100);
        }
        return frame;
    }

    Properties settings() throws IOException {
        Properties properties = new Properties();
        try (InputStream in = Files.newInputStream(dir.resolve("config/glowpirevoice.properties"))) {
            properties.load(in);
        }
        return properties;
    }

    @Override
    public void close() throws InterruptedException {
        send("quit");
        // Waits up to 10 s for a clean exit after quit, then kills the process.
        if (!process.waitFor(10, TimeUnit.SECONDS)) process.destroyForcibly();
    }
}
