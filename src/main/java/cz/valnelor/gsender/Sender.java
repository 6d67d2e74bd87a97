/*
 * Sends one email through an SMTP server from the command line. main has args4j fill an Options
 * object, requires at least one recipient, splits the sender into address and optional name, and
 * hands everything as arrays to send. send configures STARTTLS SMTP, defaulting to Gmail on port
 * 587, and builds a MimeMessage, as multipart only when attachments exist. It then sends the
 * message, logging in with the sender address and password.
 */
package cz.valnelor.gsender;

import java.io.File;
import java.util.List;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.kohsuke.args4j.Argument;
import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

/**
 * A helper for sending emails by Gmail 
 */
public class Sender {

    /**
     * Filled by args4j. A missing from or password makes parseArgument throw CmdLineException, and
     * the bare arguments after the options land in recipients.
     */
    private static class Options {
        @Option(name = "--from", aliases = "-f", required = true, usage = "<email address>[:<real name>]")
        String from;

        @Option(name = "--password", aliases = "-p", required = true, usage = "smtp password")
        String password;

        @Option(name = "--subject", aliases = "-s", required = false, usage = "subject")
        String subject;

        @Option(name = "--body", aliases = "-b", required = false, usage = "message body")
        String body;

        /**
         * Each -a occurrence is collected in order; the list stays null when none is given, which
         * main checks before converting it.
         */
        @Option(name = "--attachment", aliases = "-a", required = false, multiValued = true, usage = "< file> (can be used multiple times)")
        List<String> attachments;

        @Argument
        List<String> recipients;
    }

    public static void main(final String[] args) throws Exception {
        Options options = new Options();
        CmdLineParser parser = new CmdLineParser(options);
        try {
            parser.parseArgument(args);

            // Nothing here makes args4j demand an argument, so an empty recipient list is reported
            // through the same usage path.
            if(options.recipients == null || options.recipients.size() == 0) {
                throw new CmdLineException(parser, "At least one recipient must be specified");
            }

            String[] from = options.from.split(":");
            send(
                    from.length > 1 ? from[1] : null,
                    from[0],
                    options.password,
                    options.subject,
                    options.body,
                    options.attachments == null ? null : options.attachments.toArray(new String[options.attachments.size()]),
                    options.recipients.toArray(new String[options.recipients.size()]));
        } catch (CmdLineException e) {
            // Only parse errors are caught, so main returns normally after printing usage. Errors
            // from send propagate.
            System.err.println(e.getMessage());
            System.err.println("Usage: gsender [options] <email address[:recepient name][, ...]>\nOptions:");
            parser.printUsage(System.err);
        }
    }

    private static void send(final String nameFrom, final String emailFrom, final String password, final String subject, final String body, final String[] attachments, final String... recipients) throws Exception {
        Properties props = new Properties();
        // Host and port can be overridden with the mail.smtp.host and mail.smtp.port system
        // properties.
        props.put("mail.smtp.host", System.getProperty("mail.smtp.host", "smtp.gmail.com"));
        props.put("mail.smtp.port", System.getProperty("mail.smtp.port", "587"));
        props.put("mail.smtp.starttls.enable", "true");

        Session session = Session.getDefaultInstance(props, null);
        
        MimeMessage message = new MimeMessage(session);

        message.setFrom(nameFrom != null ? new InternetAddress(emailFrom, nameFrom) : new InternetAddress(emailFrom));

        for(String recipient : recipients) {
            String[] recipientProps = recipient.split(":");
            message.addRecipient(
                    Message.RecipientType.TO,
                    new InternetAddress(recipientProps[0], recipientProps[recipientProps.length > 1 ? 1 : 0]));
        }

        if(subject != null) {
            message.setSubject(subject);
        }

        // An empty attachment array takes the plain-text branch. Otherwise the body becomes the
        // first part and each file follows in argument order.
        if(attachments != null && attachments.length != 0) {
            MimeMultipart mp = new MimeMultipart();

            if(body != null) {
                MimeBodyPart bodyPart = new MimeBodyPart();
                bodyPart.setText(body);
                mp.addBodyPart(bodyPart);
            }

            for(String attachment : attachments) {
                MimeBodyPart bodyPart = new MimeBodyPart();
                DataSource source = new FileDataSource(attachment);
                bodyPart.setDataHandler(new DataHandler(source));
                // Only the last path element is used as the attachment's file name.
                bodyPart.setFileName(new File(attachment).getName());
                mp.addBodyPart(bodyPart);
            }

            message.setContent(mp);
        } else if(body != null) {
            message.setText(body);
        }

        // The sender address doubles as the SMTP login user name.
        Transport.send(message, emailFrom, password);
    }

}
