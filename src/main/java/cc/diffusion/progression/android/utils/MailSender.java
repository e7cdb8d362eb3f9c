package cc.diffusion.progression.android.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.apache.log4j.Logger;

/**
 * Sends a mail with attachments over SMTP (SSL when setSecure is called).
 * The SMTP server is a setting: the system properties mail.smtp.host (default localhost), mail.smtp.port (default the
 * port set), mail.smtp.user and mail.smtp.password; any other mail.smtp.* system property (e.g. mail.smtp.ssl.trust)
 * is passed on to JavaMail.
 */
public class MailSender {

	private static final Logger LOG = Logger.getLogger(MailSender.class);

	private boolean secure;
	private int port = 25;
	private String[] to;
	private String from;
	private String subject;
	private String body;
	private List<String> attachments = new ArrayList<String>();

	public void setSecure() {
		secure = true;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setTo(String[] to) {
		this.to = to;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public void addAttachment(String path) {
		attachments.add(path);
	}

	/**
	 * @return true when the server accepted the mail
	 */
	public boolean send() {
		Properties props = new Properties(System.getProperties());
		String host = props.getProperty("mail.smtp.host", "localhost");
		int port = Integer.parseInt(props.getProperty("mail.smtp.port", String.valueOf(this.port)));
		String user = props.getProperty("mail.smtp.user");
		String password = props.getProperty("mail.smtp.password");
		props.setProperty("mail.smtp.host", host);
		props.setProperty("mail.smtp.port", String.valueOf(port));
		props.setProperty("mail.smtp.ssl.enable", String.valueOf(secure));
		props.setProperty("mail.smtp.auth", String.valueOf(user != null));

		try {
			Session session = Session.getInstance(props);
			MimeMessage message = new MimeMessage(session);
			message.setFrom(new InternetAddress(from));
			for (String address : to) {
				message.addRecipient(Message.RecipientType.TO, new InternetAddress(address));
			}
			message.setSubject(subject);

			// the parts, then the whole multipart, are given as bytes (DataSource): android-mail's content
			// handlers don't load on a desktop JVM (the Robolectric host)
			Multipart multipart = new MimeMultipart();
			MimeBodyPart text = new MimeBodyPart();
			text.setDataHandler(new DataHandler(new ByteArrayDataSource(body, "text/plain; charset=UTF-8")));
			multipart.addBodyPart(text);
			for (String path : attachments) {
				MimeBodyPart attachment = new MimeBodyPart();
				attachment.attachFile(new File(path));
				multipart.addBodyPart(attachment);
			}
			message.setContent(multipart);
			message.saveChanges();
			ByteArrayOutputStream content = new ByteArrayOutputStream();
			multipart.writeTo(content);
			message.setDataHandler(new DataHandler(new ByteArrayDataSource(content.toByteArray(), multipart.getContentType())));
			message.setHeader("Content-Type", multipart.getContentType());

			Transport transport = session.getTransport("smtp");
			try {
				transport.connect(host, port, user, password);
				transport.sendMessage(message, message.getAllRecipients());
			} finally {
				transport.close();
			}
			return true;
		} catch (Exception e) {
			LOG.error("Unable to send mail to " + host + ":" + port, e);
			return false;
		}
	}
}
