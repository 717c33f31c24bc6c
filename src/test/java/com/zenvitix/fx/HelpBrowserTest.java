/*
 * Runs HelpFX in a child JVM that uses this test class as its entry point, and reads what that JVM
 * prints. loadsLocalPage writes a one-page HTML file and passes its URI and a window title as
 * arguments. main, running in the child, starts HelpFX, polls for its WebView and prints one line
 * once the page has loaded. A load that never finishes therefore shows up as a failed contains
 * check, with the child's output as the message.
 */
package com.zenvitix.fx;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.concurrent.Worker;
import javafx.scene.web.WebView;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The help browser shows a local page. JavaFX may start only once per JVM and HelpFX keeps
 * the Swing event thread until it ends, so it runs in a JVM of its own (see {@link #main}).
 */
class HelpBrowserTest {

    @TempDir
    Path dir;

    @Test
    void loadsLocalPage() throws Exception {
        Path page = Files.writeString(dir.resolve("index.html"),
                "<html><head><title>Local Help</title></head><body>Help text</body></html>");
        // The child uses the same java binary and classpath; redirectErrorStream merges stderr
        // into stdout so exceptions also land in out.
        Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), HelpBrowserTest.class.getName(),
                "--url=" + page.toUri(), "--title=Test Help")
                .redirectErrorStream(true).start();
        // waitFor returns false if the child has not ended within 60 s.
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        String out = new String(process.getInputStream().readAllBytes());
        assertTrue(out.contains("loaded: Local Help in Test Help"), out);
    }

    /** Starts HelpFX as its README command does and reports what its window shows. */
    public static void main(String[] args) throws Exception {
        HelpFX.main(args);
        // browser is a private static field read by reflection; it stays null until HelpFX has
        // built its view, and the loop skips that case.
        Field field = HelpFX.class.getDeclaredField("browser");
        field.setAccessible(true);
        // Polls up to 400 times every 100 ms, about 40 s, which stays below the parent's 60 s
        // limit.
        for (int i = 0; i < 400; i++) {
            Thread.sleep(100);
            WebView browser = (WebView) field.get(null);
            if (browser == null) {
                continue;
            }
            CompletableFuture<String> shown = new CompletableFuture<>();
            // WebView and its engine may only be used on the JavaFX thread, so the check runs
            // there and hands its text back through the future; an empty string means the page is
            // not loaded yet.
            Platform.runLater(() -> shown.complete(browser.getEngine().getLoadWorker().getState() == Worker.State.SUCCEEDED
                    && browser.getEngine().getTitle() != null
                    ? "loaded: " + browser.getEngine().getTitle() + " in " + ((Stage) Window.getWindows().get(0)).getTitle()
                    : ""));
            String text = shown.get(10, TimeUnit.SECONDS);
            if (!text.isEmpty()) {
                System.out.println(text);
                break;
            }
        }
        Platform.exit();
        // System.exit ends the JVM even though HelpFX still holds the Swing event thread, so the
        // parent's waitFor can return.
        System.exit(0);
    }
}
