/*
 * Runs the application in a background thread and drives its real window end to end. Actions go
 * through the FX thread via fx() and press(). Results are polled with waitFor(). The native file
 * chooser is driven by sending keystrokes through the xdotool command. The tests share the one
 * main window found at startup, so each test must leave only that window open.
 */
package norlelio;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javafx.application.Platform;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.stage.Window;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NorlelioTest {
    static Window main;

    @BeforeAll
    static void start() throws Exception {
        // launch() blocks until the application exits, so it runs on a daemon thread that will not
        // keep the test JVM alive.
        Thread t = new Thread(() -> Norlelio.main(new String[0]));
        t.setDaemon(true);
        t.start();
        // Polls for up to 15 seconds until the toolkit is up and some window is showing.
        main = waitFor(() -> fx(() -> Window.getWindows().stream().filter(Window::isShowing).findFirst().orElse(null)).get(10, SECONDS), 150);
    }

    @Test
    void convertWritesOneFilePerLocaleAndReports(@TempDir Path tmp) throws Exception {
        Path in = Files.createDirectories(tmp.resolve("in"));
        Files.createDirectory(in.resolve("ERPCommodityCodeTransl_a"));
        // Each Description belongs to the Literal that follows it. Because of this, the second
        // code 100 replaces the whole earlier entry, which is why the de_DE file has no row for
        // 100.
        Path export = Files.writeString(in.resolve("export.xml"), String.join("\n",
                "<Description xml:lang=\"en_US\">Pens</Description>",
                "<Description xml:lang=\"de_DE\">Stifte</Description>",
                "<Description xml:lang=\"en_US-x-ariba\">Hidden</Description>",
                "<Description xml:lang=\"a/../../b\">Out</Description>",
                "<Literal>100</Literal>",
                "<Description xml:lang=\"en_US\">Paper</Description>",
                "<Description xml:lang=\"de_DE\">Papier</Description>",
                "<Description xml:lang=\"fr_FR\">Encre &amp; \"stylo\"",
                "</Description>",
                "<Literal>200</Literal>",
                "<Description xml:lang=\"en_US\">Ink</Description>",
                "<Literal>100</Literal>"));
        CompletableFuture<Object> done = press(".button");
        // Selects the chooser's path field, clears it, types the export path, and then confirms.
        choose("key", "ctrl+l", "ctrl+a", "type", export.toString());
        // The press future is still pending here, so the dialog is found and closed while the
        // button handler has not yet returned.
        String text = waitFor(() -> fx(() -> {
            for (Window w : Window.getWindows()) {
                DialogPane pane = (DialogPane) w.getScene().getRoot().lookup(".dialog-pane");
                if (pane != null) {
                    ((ButtonBase) pane.lookupButton(ButtonType.OK)).fire();
                    return pane.getContentText();
                }
            }
            return null;
        }).get(10, SECONDS), 100);
        // The count is 4 because the suffixed en_US tag is not counted, while the tag containing
        // slashes is.
        assertEquals("A total of 4 locales have been identified. ERP Commodity Code Translation files have been written to "
                + in, text);
        done.get(10, SECONDS);

        // The pre-created directory would let the slash-containing tag resolve to tmp/b.csv; the
        // next line checks that no such file was written.
        assertEquals(Set.of("export.xml", "ERPCommodityCodeTransl_a", "ERPCommodityCodeTransl_en_US.csv",
                "ERPCommodityCodeTransl_de_DE.csv", "ERPCommodityCodeTransl_fr_FR.csv"), Files.list(in).map(p -> p.getFileName().toString()).collect(Collectors.toSet()));
        assertFalse(Files.exists(tmp.resolve("b.csv")));
        assertCsv(in.resolve("ERPCommodityCodeTransl_en_US.csv"), "\"100\",\"Ink\",\"Ink\"", "\"200\",\"Paper\",\"Paper\"");
        assertCsv(in.resolve("ERPCommodityCodeTransl_de_DE.csv"), "\"200\",\"Papier\",\"Papier\"");
        // Compared as raw text to show several things: the entity is unescaped, embedded quotes
        // are doubled, and the line break inside the description is kept within the quoted field.
        assertEquals("\"UTF-8\"\n\"UniqueName\",\"Name\",\"Description\"\n\"200\",\"Encre & \"\"stylo\"\"\n\",\"Encre & \"\"stylo\"\"\n\"\n",
                Files.readString(in.resolve("ERPCommodityCodeTransl_fr_FR.csv")));
    }

    @Test
    void cancellingTheChooserWritesNothingAndShowsNoDialog() throws Exception {
        CompletableFuture<Object> done = press(".button");
        choose("key", "Escape");
        done.get(10, SECONDS);
        // Only the main window remains, meaning neither a chooser nor a result dialog was left
        // open.
        assertEquals(1, (int) fx(() -> Window.getWindows().size()).get(10, SECONDS));
    }

    @Test
    void linkOpensTheDefaultBrowserAndTheWindowKeepsAnswering() throws Exception {
        // The environment is expected to record each address it is asked to open in this file.
        Path browsed = Path.of(System.getenv("XDG_DATA_HOME"), "browsed");
        Files.deleteIfExists(browsed);
        press(".hyperlink").get(10, SECONDS);
        // If the FX thread still runs a new task, then opening the link did not block it.
        assertEquals("answers", fx(() -> "answers").get(10, SECONDS));
        assertEquals("https://www.vendor.example\n",
                waitFor(() -> Files.exists(browsed) && Files.size(browsed) > 0 ? Files.readString(browsed) : null, 150));
    }

    static void assertCsv(Path csv, String... rows) throws Exception {
        List<String> lines = Files.readAllLines(csv);
        assertEquals(List.of("\"UTF-8\"", "\"UniqueName\",\"Name\",\"Description\""), lines.subList(0, 2));
        // Rows are compared as a set because their order is not checked; the size check on the
        // next line catches duplicate rows.
        assertEquals(Set.of(rows), Set.copyOf(lines.subList(2, lines.size())));
        assertEquals(rows.length + 2, lines.size());
    }

    static CompletableFuture<Object> press(String selector) {
        return fx(() -> {
            ((ButtonBase) main.getScene().lookup(selector)).fire();
            return null;
        });
    }

    // sends the keys, then Return, to the chooser again while it stays open: it may miss keys while it
    // starts, and takes Return only once it has looked up a typed path
    static void choose(String... keys) throws Exception {
        // xdotool exits with 0 only while the chooser is visible. A timeout makes waitFor return
        // null, which fails this assertion.
        assertEquals(true, waitFor(() -> chooser() == 0 ? true : null, 100));
        for (int i = 0; i < 15 && chooser() == 0; i++) {
            // The "windowfocus --sync" step makes the keys go to the window that the search found.
            chooser(Stream.concat(Stream.of("windowfocus", "--sync"), Stream.of(keys)).toArray(String[]::new));
            Thread.sleep(1000);
            chooser("windowfocus", "--sync", "key", "Return");
            Thread.sleep(500);
        }
    }

    // runs xdotool on the chooser's window, and fails while it isn't shown
    static int chooser(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of("xdotool", "search", "--onlyvisible", "--name",
                "Select the Catalogue Hierarchy Export File"));
        command.addAll(List.of(args));
        // The exit code is returned so callers can tell whether the chooser is still shown.
        return new ProcessBuilder(command).inheritIO().start().waitFor();
    }

    static <T> CompletableFuture<T> fx(Callable<T> task) {
        CompletableFuture<T> result = new CompletableFuture<>();
        // Platform.runLater throws IllegalStateException before the toolkit starts; waitFor
        // catches it and retries.
        Platform.runLater(() -> {
            try {
                result.complete(task.call());
            } catch (Exception e) {
                result.completeExceptionally(e);
            }
        });
        return result;
    }

    /**
     * Tries the poll every 100 ms up to tenths times and treats null as "not yet". It returns null
     * if the time runs out, so callers must handle that.
     */
    static <T> T waitFor(Callable<T> poll, int tenths) throws Exception {
        for (int i = 0; i < tenths; i++) {
            try {
                T value = poll.call();
                if (value != null) {
                    return value;
                }
            } catch (IllegalStateException e) {
                // the toolkit is not started yet
            }
            Thread.sleep(100);
        }
        return null;
    }
}
