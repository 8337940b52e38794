package ice.pilots.html4;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MultipartEncoderTest {

    @Test
    void encodesFieldsAndFileAsMultipart(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("up.txt");
        Files.writeString(file, "file body");
        MultipartEncoder enc = new MultipartEncoder();
        enc.appendData("name", "Ann");
        enc.addFile("upload", file.toString());
        enc.addFile("empty", "");
        enc.appendData("note", "hi");
        String body = new String(enc.readAllBytes(), StandardCharsets.ISO_8859_1);
        assertEquals("multipart/form-data; boundary=AaB03x", enc.getContentType());
        assertEquals("--AaB03x\r\n"
                + "content-disposition: form-data; name=\"name\"\r\n\r\nAnn\r\n--AaB03x\r\n"
                + "content-disposition: form-data; name=\"upload\"; filename=\"" + file + "\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\nfile body\r\n--AaB03x\r\n"
                + "content-disposition: form-data; name=\"note\"\r\n\r\nhi\r\n--AaB03x--\r\n", body);
    }
}
