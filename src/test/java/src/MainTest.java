/*
 * Launches src.main as a child JVM and reads its merged output on a daemon thread. It then polls
 * xdotool until both the Testing Rawr line and a top-level window titled Test appear. Next it
 * checks that the window is 340x440 and compares every captured pixel: the image colour inside the
 * image's box at 20,20 and black everywhere else. The game and its child processes are killed
 * whether the test passes or fails.
 */
package src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.Test;

/**
 * Starts the game as the README's start command does (same JVM flags, working directory and
 * classpath) on the X display the test runs under, and looks at its window.
 */
public class MainTest {
    private static final long TIMEOUT_MILLIS = 120000;

    @Test
    public void startOpensTestWindowAndDrawsTheImageAt20x20() throws Exception {
        File runDirectory = new File(System.getProperty("game.dir"));
        List<String> command = new ArrayList<String>();
        command.add("java");
        command.addAll(Arrays.asList(System.getProperty("game.jvm.flags").trim().split("\\s+")));
        command.add("-classpath");
        // The classpath is the run directory plus the jars or folders that JRuby and JInput were
        // loaded from in this test JVM.
        command.add(runDirectory + File.pathSeparator + jarOf(org.jruby.Ruby.class)
                + File.pathSeparator + jarOf(net.java.games.input.Controller.class));
        command.add("src.main");
        Process game = new ProcessBuilder(command).directory(runDirectory).redirectErrorStream(true).start();
        // StringBuffer is synchronized, because the pump thread appends while the test thread
        // reads it.
        final StringBuffer output = new StringBuffer();
        final BufferedReader reader = new BufferedReader(new InputStreamReader(game.getInputStream()));
        Thread pump = new Thread(() -> {
            try {
                for (String line; (line = reader.readLine()) != null; ) {
                    output.append(line).append('\n');
                }
            } catch (Exception ignored) {
                // the stream closes when the game ends
            }
        });
        // A daemon thread cannot keep the test JVM alive if readLine stays blocked.
        pump.setDaemon(true);
        pump.start();
        try {
            long deadline = System.currentTimeMillis() + TIMEOUT_MILLIS;
            String window = "";
            // The loop stops when both conditions hold, when the game exits or when the deadline
            // passes; the asserts below then report which condition failed.
            while ((window.isEmpty() || !output.toString().contains("Testing Rawr"))
                    && game.isAlive() && System.currentTimeMillis() < deadline) {
                Thread.sleep(500);
                // --maxdepth 1 limits the search to top-level windows, and ^Test$ matches that
                // exact title; no match gives empty output.
                window = run("xdotool", "search", "--maxdepth", "1", "--name", "^Test$").trim();
            }
            assertTrue("no line 'Testing Rawr' in:\n" + output, output.toString().contains("Testing Rawr"));
            assertTrue("no top-level window 'Test'; game output:\n" + output, !window.isEmpty());
            // If several windows match, the first id is used.
            window = window.split("\\s+")[0];
            // DOTALL lets .* cross the line break between the Position and Geometry lines.
            Matcher geometry = Pattern.compile("Position: (\\d+),(\\d+).*Geometry: (\\d+)x(\\d+)", Pattern.DOTALL)
                    .matcher(run("xdotool", "getwindowgeometry", window));
            assertTrue(geometry.find());
            assertEquals("340x440", geometry.group(3) + "x" + geometry.group(4));

            run("xdotool", "windowfocus", window);
            // Focuses the window and waits so it is on top and drawn before the capture.
            Thread.sleep(3000);
            BufferedImage shot = new Robot().createScreenCapture(new Rectangle(
                    Integer.parseInt(geometry.group(1)), Integer.parseInt(geometry.group(2)), 340, 440));
            BufferedImage placeholder = ImageIO.read(new File(runDirectory, "data/tetris-amarelo.png"));
            // The mask drops alpha. Every pixel in the image area is expected to match this
            // top-left colour. With the image at 20,20, pixel 19,20 must be 0 (black) and pixel
            // 20,20 must be this colour.
            int colour = placeholder.getRGB(0, 0) & 0xFFFFFF;
            for (int y = 0; y < 440; y++) {
                for (int x = 0; x < 340; x++) {
                    boolean inImage = x >= 20 && x < 20 + placeholder.getWidth()
                            && y >= 20 && y < 20 + placeholder.getHeight();
                    assertEquals("pixel " + x + "," + y, Integer.toHexString(inImage ? colour : 0),
                            Integer.toHexString(shot.getRGB(x, y) & 0xFFFFFF));
                }
            }
        } finally {
            // Descendants are killed first, then the game; waitFor returns only once it has
            // exited.
            game.descendants().forEach(ProcessHandle::destroyForcibly);
            game.destroyForcibly().waitFor();
        }
    }

    private static String jarOf(Class<?> type) throws Exception {
        return new File(type.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
    }

    private static String run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // All output is read before waitFor, so a full pipe cannot block the child.
        byte[] out = process.getInputStream().readAllBytes();
        process.waitFor();
        return new String(out, "UTF-8");
    }
}
