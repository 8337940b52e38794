package ice.pilots.html4;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;
import org.w3c.dom.html.HTMLCollection;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.jupiter.api.io.TempDir;

/**
 * The data a parsed form sends: each control's appendFormData into FormSubmitData, in form order.
 */
class FormDataTest {

    static final String FORM = "<body><form action=/s>"
        + "<input name=q value='a b'>"
        + "<input type=checkbox name=c checked><input type=checkbox name=d>"
        + "<input type=radio name=r value=x><input type=radio name=r value=y checked>"
        + "<select name=s><option value=1>one<option value=2 selected>two</select>"
        + "<select name=t><option>first<option>second</select>"
        + "<select name=m multiple><option selected>a<option>b<option selected>c</select>"
        + "</form></body>";

    static String formData(DFormElement form) {
        FormSubmitData data = new FormSubmitData(false);
        HTMLCollection controls = form.getElements();
        for (int i = 0; i < controls.getLength(); i++) {
            ((FormTypeElement) controls.item(i)).appendFormData(data);
        }
        return data.getText();
    }

    static DFormElement parseForm() throws Exception {
        DDocument doc = DomParseTest.parse(FORM);
        return (DFormElement) doc.getElementsByTagName("form").item(0);
    }

    @Test
    void sendsCheckedAndSelectedValues() throws Exception {
        // unchecked boxes send nothing; a select with no selected option sends its first one
        assertEquals("q=a+b&c=on&r=y&s=2&t=first&m=a&m=c", formData(parseForm()));
    }

    @Test
    void selectionRulesAndReset() throws Exception {
        DFormElement form = parseForm();
        DSelectElement s = (DSelectElement) form.getOwnerDDocument().getElementsByTagName("select").item(0);
        DInputElement x = (DInputElement) form.getOwnerDDocument().getElementsByTagName("input").item(3);
        // selecting an option of a single select, or a radio, deselects the others
        s.getDOption(0).setSelected(true);
        assertFalse(s.getDOption(1).getSelected());
        assertEquals(0, s.getSelectedIndex());
        x.setChecked(true);
        assertEquals("q=a+b&c=on&r=x&s=1&t=first&m=a&m=c", formData(form));
        // a list in the view reports the row the user left, then the one chosen
        s.setSelectedIndexByUser(0);
        s.setSelectedIndexByUser(1);
        assertEquals(1, s.getSelectedIndex());
        assertFalse(s.getDOption(0).getSelected());
        // reset restores the state of the markup
        form.reset();
        assertEquals("q=a+b&c=on&r=y&s=2&t=first&m=a&m=c", formData(form));
    }

    @Test
    void multipartSendsALongTextFieldAndAFileFieldOfTheSameName(@TempDir File dir) throws Exception {
        File f = new File(dir, "up.txt");
        Files.write(f.toPath(), "FILEDATA".getBytes(StandardCharsets.ISO_8859_1));
        String text = "x".repeat(10000);
        // a text field longer than 8 KB, then a file field with the same name
        MultipartEncoder body = new MultipartEncoder();
        body.appendData("f", text);
        body.addFile("f", f.getPath());
        String sent = new String(body.readAllBytes(), StandardCharsets.ISO_8859_1);
        assertEquals("--AaB03x\r\n"
            + "content-disposition: form-data; name=\"f\"\r\n\r\n" + text + "\r\n--AaB03x\r\n"
            + "content-disposition: form-data; name=\"f\"; filename=\"" + f.getPath() + "\"\r\n"
            + "Content-Type: application/octet-stream\r\n\r\nFILEDATA\r\n--AaB03x--\r\n", sent);
    }

    @Test
    void indexSearchSendsItsWordsAsTheQuery() throws Exception {
        DDocument doc = DomParseTest.parse("<body><isindex prompt=Find action=/s></body>");
        DFormElement form = (DFormElement) doc.getElementsByTagName("form").item(0);
        ((DInputElement) doc.getElementsByTagName("input").item(0)).setValue("foo bar");
        assertEquals("get", form.getMethod());
        assertEquals("foo+bar", formData(form));
    }
}
