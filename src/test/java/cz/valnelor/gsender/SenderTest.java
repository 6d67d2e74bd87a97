/*
 * Tests the gsender command-line entry point end to end against an in-process GreenMail SMTP
 * server configured with one user and password. Each test calls Sender.main with an argument
 * array. It then checks what GreenMail received, or what was printed to standard error for bad
 * arguments. The SMTP host and port are set as system properties before the server extension is
 * created, so every send in these tests targets that server.
 */
package cz.valnelor.gsender;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.mail.AuthenticationFailedException;

import jakarta.mail.Message.RecipientType;
import jakarta.mail.Multipart;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;

public class SenderTest {

    static {
        // The default Session keeps the first host and port, so all tests share them.
        System.setProperty("mail.smtp.host", "127.0.0.1");
        System.setProperty("mail.smtp.port", String.valueOf(ServerSetupTest.SMTP.getPort()));
    }

    @RegisterExtension
    static GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.SMTP)
            .withConfiguration(GreenMailConfiguration.aConfig().withUser("me@example.com", "secret"));

    @Test
    public void sendsPlainText() throws Exception {
        Sender.main(new String[] {"-f", "me@example.com:Me Myself", "-p", "secret", "-s", "Hi", "-b", "Hello",
                "bob@example.com:Bob", "ann@example.com"});

        MimeMessage message = greenMail.getReceivedMessages()[0];
        assertEquals("Me Myself", ((InternetAddress) message.getFrom()[0]).getPersonal());
        InternetAddress[] to = (InternetAddress[]) message.getRecipients(RecipientType.TO);
        assertEquals("Bob", to[0].getPersonal());
        assertEquals("bob@example.com", to[0].getAddress());
        assertEquals("ann@example.com", to[1].getAddress());
        assertEquals("Hi", message.getSubject());
        assertEquals("Hello", ((String) message.getContent()).trim());
        // Two recipients yield two received messages, because the test expects one stored copy per
        // recipient.
        assertEquals(2, greenMail.getReceivedMessages().length);
    }

    @Test
    public void sendsAttachments(@TempDir Path dir) throws Exception {
        Path first = Files.writeString(dir.resolve("a.txt"), "one");
        // The second file sits in a subdirectory, so the filename check below shows that only the
        // last path segment, b.txt, becomes the attachment name.
        Path second = Files.writeString(Files.createDirectory(dir.resolve("sub")).resolve("b.txt"), "two");
        Sender.main(new String[] {"-f", "me@example.com", "-p", "secret", "-b", "Body", "-a", first.toString(),
                "-a", second.toString(), "bob@example.com"});

        Multipart parts = (Multipart) greenMail.getReceivedMessages()[0].getContent();
        // The count is the body part plus one part per -a option: 1 + 2 = 3.
        assertEquals(3, parts.getCount());
        assertEquals("Body", ((String) parts.getBodyPart(0).getContent()).trim());
        assertEquals("a.txt", parts.getBodyPart(1).getFileName());
        assertEquals("one", ((String) parts.getBodyPart(1).getContent()).trim());
        assertEquals("b.txt", parts.getBodyPart(2).getFileName());
    }

    @Test
    public void wrongPasswordFailsAndSendsNothing() {
        // The password wrong does not match the configured secret, so sending must fail
        // authentication before any message is accepted.
        assertThrows(AuthenticationFailedException.class,
                () -> Sender.main(new String[] {"-f", "me@example.com", "-p", "wrong", "bob@example.com"}));
        assertEquals(0, greenMail.getReceivedMessages().length);
    }

    @Test
    public void argumentErrorsPrintUsageAndSendNothing() throws Exception {
        // The first call has no recipient and the second omits -p; both should be rejected before
        // any SMTP send.
        assertTrue(stderrOf("-f", "me@example.com", "-p", "secret").contains("At least one recipient must be specified"));
        assertTrue(stderrOf("-f", "me@example.com", "bob@example.com").contains("is required"));
        assertEquals(0, greenMail.getReceivedMessages().length);
    }

    /**
     * System.err is swapped for a buffer and restored in finally, so a throwing main cannot leave
     * later tests writing into the buffer.
     */
    private static String stderrOf(String... args) throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setErr(new PrintStream(out, true));
        try {
            Sender.main(args);
        } finally {
            System.setErr(err);
        }
        String text = out.toString();
        assertTrue(text.contains("Usage: gsender") && text.contains("--password"));
        return text;
    }
}
