/*
 * Converts a catalogue hierarchy XML export, picked in a file dialog, into one CSV of translations
 * per locale, written into the folder of the input file. The reader scans the file line by line.
 * It gathers each locale's description into a per-code map and files that map under the code named
 * by the next literal tag. The writer then walks the gathered codes once per locale and writes a
 * row for each code that has text in that locale. A dialog reports the locale count and any read
 * or write error, and a second action opens a web page in the system browser.
 */
package norlelio;

import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Label;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

/**
 * JavaFX controller; the stage must be passed in through setStageAndSetupListeners before it can
 * own the file dialog.
 */
public class FXMLDocumentController implements Initializable {
    private Stage mainStage;
    @FXML
    private Label label;

    @FXML
    private void handleButtonAction(ActionEvent event) {
        
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Select the Catalogue Hierarchy Export File");
        fileChooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("Catalogue Hierarchy Export", "*.xml"));
        File selectedFile = fileChooser.showOpenDialog(mainStage);
        if (selectedFile == null) {
            return;
        }
        // alocales keeps locales in the order first seen, without duplicates; hmain maps each code
        // to its locale-to-text map; h collects descriptions until the next literal claims them.
        ArrayList alocales = new ArrayList();
        HashMap hmain = new HashMap();
        HashMap h = new HashMap();
        String OutPutFolder = selectedFile.getParentFile().getAbsolutePath();
        String failure = null;
        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(selectedFile), "UTF8"))) {
            String s;
            while ((s = br.readLine()) != null) {
                String more;
                // A description or literal may run over several lines, so read on to its closing tag.
                while (((s.indexOf("<Description xml:lang=\"") != -1 && s.indexOf("</Description>") == -1)
                        || (s.indexOf("<Literal>") != -1 && s.indexOf("</Literal>") == -1)) && (more = br.readLine()) != null) {
                    s = s + "\n" + more;
                }
                int pos1 = s.indexOf("<Description xml:lang=\"");
                if (pos1 != -1) {
                    // 23 is the length of <Description xml:lang=" so pos1 lands on the locale; for
                    // <Description xml:lang="de">Text</Description> the locale is de and the text
                    // is Text.
                    pos1 = pos1 + 23;
                    int pos2 = s.indexOf('"', pos1);
                    if (pos2 != -1) {
                        String locale = s.substring(pos1, pos2);
                        // A locale containing this marker is skipped entirely: it gets no file and
                        // its text is not stored.
                        if (locale.indexOf("x-ariba") == -1) {
                            if (!alocales.contains(locale)) {
                                alocales.add(locale);
                            }
                            pos1 = s.indexOf("</Description>");
                            // pos2 + 2 skips the closing quote and the '>' of the tag.
                            String desc = unescape(s.substring(pos2 + 2, pos1));
                            // A second description in the same locale before the next literal
                            // replaces the first.
                            h.put(locale, desc);
                        }
                    }
                }
                pos1 = s.indexOf("<Literal>");
                if (pos1 != -1) {
                    // 9 is the length of <Literal>. If no closing tag is found, pos2 is -1 and
                    // substring throws, which ends the read; the error is reported, and files are
                    // still written from what was gathered so far.
                    pos1 = pos1 + 9;
                    int pos2 = s.indexOf("</Literal>");
                    String code = unescape(s.substring(pos1, pos2));
                    // Descriptions belong to the literal that follows them; a repeated code
                    // replaces its earlier entry, and descriptions after the last literal are
                    // dropped.
                    hmain.put(code, h);
                    h = new HashMap();
                }
            }
        } catch (Exception e) {
            System.out.println("handleButtonAction: File Exception");
            System.out.println(e.toString());
            failure = e.toString();
        }
        // With zero locales no file is written, and the dialog reports zero.
        int size = alocales.size();
        for (int i = 0; i < size; i++) {
            String locale = (String) alocales.get(i);
            File out = new File(OutPutFolder + "/ERPCommodityCodeTransl_" + locale + ".csv");
            try {
                // The locale text becomes part of the file name, so a name that resolves outside
                // the folder is logged and skipped instead of written.
                if (!isInsideFolder(out, OutPutFolder)) {
                    System.out.println("handleButtonAction: Cannot write to file");
                    System.out.println(out.getPath());
                    continue;
                }
                FileOutputStream fileStream = new FileOutputStream(out);
                OutputStreamWriter writer = new OutputStreamWriter(fileStream, "UTF-8");
                writer.write("\"UTF-8\"\n");
                writer.write("\"UniqueName\",\"Name\",\"Description\"\n");

                // Rows come out in hash map order, not in the order of the input file.
                Iterator<Map.Entry<String, HashMap>> iterator = hmain.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, HashMap> entry = iterator.next();
                    h = entry.getValue();
                    Object o = h.get(locale);
                    if (o != null) {
                        // A double quote inside a field is doubled, as CSV asks.
                        o = o.toString().replace("\"", "\"\"");
                        // The same translated text fills both the Name and the Description
                        // columns.
                        String sout = "\"" + entry.getKey().replace("\"", "\"\"") + "\",\"" + o + "\",\"" + o + "\"\n";
                        writer.write(sout);
                    }
                }
                writer.close();
            } catch (Exception e) {
                System.out.println("handleButtonAction: Cannot write to file");
                System.out.println(e.toString());
                failure = e.toString();
            }
        }

        // After a read or write error the dialog is an error that names it, and may report zero locales.
        Alert alert = new Alert(failure == null ? Alert.AlertType.INFORMATION : Alert.AlertType.ERROR);
        alert.setTitle("Information Dialog");
        alert.setHeaderText("The provided catalogue hierarchy has been processed.");
        alert.setContentText("A total of " + size + " locales have been identified. " + (failure == null
                ? "ERP Commodity Code Translation files have been written to " + OutPutFolder
                : "The files in " + OutPutFolder + " may be incomplete: " + failure));
        alert.showAndWait();
    }
    private static String unescape(String text) {
        // The entities XML predefines; &amp; goes last so that "&amp;lt;" gives "&lt;".
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
    }
    /**
     * Compares canonical paths, so . and .. segments are resolved before the check; the folder
     * itself does not count as inside it.
     */
    private static boolean isInsideFolder(File file, String folder) throws IOException {
        File base = new File(folder).getCanonicalFile();
        File target = file.getCanonicalFile();
        return !target.equals(base) && target.toPath().startsWith(base.toPath());
    }
    @FXML
    private void HandleLinkAction(ActionEvent event) throws URISyntaxException, IOException {
        // Without desktop support the click does nothing.
        if (Desktop.isDesktopSupported()) {
            // Off the JavaFX thread: on Linux browse waits for the GTK lock that thread holds.
            new Thread(() -> {
                try {
                    Desktop.getDesktop().browse(new URI("https://www.vendor.example"));
                } catch (URISyntaxException | IOException e) {
                    System.out.println("HandleLinkAction: Cannot open the browser");
                    System.out.println(e.toString());
                }
            }).start();
        }
    }
    /**
     * Sets the stage reference.
     *
     * @param stage The main stage.
     */
    public void setStageAndSetupListeners(Stage stage) {
        // Only stores the stage; no listeners are registered here.
        this.mainStage = stage;
    }
        
    @Override
    public void initialize(URL url, ResourceBundle rb) {
    }
    

}
