/*
 * Mirrors log calls into a wrapped Logger and also collects them in memory, then mails the
 * collected text as one message. Each log method forwards to the Logger and, only when the Logger
 * has a pipe for the level, appends a "#"-prefixed line to a byte buffer. closeAndSend uses the
 * mail.send and mail.forced flags to decide whether to send, drains the buffer, and builds a
 * JavaMail message for the mail.to.N recipients, logging in first when a user and keyword are set.
 * After a send the buffer is dropped, so init() must run again before lines are collected for
 * another mail.
 */
package org.daltetix.log;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Date;
import java.util.Properties;
import java.util.Stack;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class MailLogger implements LoggerInterface{
    /**
     * Read from the passed properties; Boolean.valueOf is true only for "true" in any letter case,
     * so a missing value means false.
     */
    public static final String PROP_MAIL_SEND = "mail.send";
    public static final String PROP_MAIL_FORCED = "mail.forced";
    /**
     * Recipients are read as mail.to.1, mail.to.2 and so on, up to the first missing index.
     */
    public static final String PROP_MAIL_TO_PREFFIX = "mail.to.";
    /**
     * Names a system property whose value is appended to the recipient prefix: with value "ops.",
     * addresses come from mail.to.ops.1, mail.to.ops.2 and so on.
     */
    public static final String PROP_MAIL_TO_EXTRA_PREFFIX =
        "org.daltetix.log.MailLogger.extra.to";
    public static final String PROP_MAIL_HOST = "mail.host";
    public static final String PROP_MAIL_FROM = "mail.from";
    public static final String PROP_MAIL_USER = "mail.user";
    public static final String PROP_MAIL_PROTOCOL = "mail.protocol";
    public static final String PROP_MAIL_KEYWORD = "mail.keyword";

    /**
     * System properties that, when set, replace the level names this class uses for its own
     * status, error and debugging messages.
     */
    public static final String PROP_MAIL_LOG_PRODUCTION =
        "mail.LOG_PRODUCTION";

    public static final String PROP_MAIL_LOG_ERRORS = "mail.LOG_ERRORS";

    public static final String PROP_MAIL_LOG_DEBUGGING =
        "mail.LOG_DEBUGGING";
    public static final String INDENT = "#";

    /**
     * Wraps theBAOS using the platform default charset; it is null whenever no buffer exists,
     * which turns buffering off.
     */
    BufferedWriter theBW;
    ByteArrayOutputStream theBAOS;
    Properties propiedades;
    Logger theLogger;
    /**
     * mail.send sends on every closeAndSend; mail.forced sends only when closeAndSend is called
     * with force true.
     */
    boolean isMailingEnabled = false;
    boolean mailingMightBeForced = false;

    /**
     * Defaults that the constructor overrides from system properties.
     */
    String logProduction = Logger.LOG_PRODUCTION;

    String logError = Logger.LOG_ERRORS;

    String logDebugging = Logger.LOG_DEBUGGING;

    public MailLogger(Properties propiedades, Logger theLogger) throws IOException {
        super();
        this.propiedades = propiedades;
        this.theLogger = theLogger;

        isMailingEnabled =
            Boolean.valueOf(this.propiedades.getProperty(PROP_MAIL_SEND))
                   .booleanValue();
        mailingMightBeForced =
            Boolean.valueOf(this.propiedades.getProperty(PROP_MAIL_FORCED))
                   .booleanValue();

        // These overrides come from system properties, not from propiedades.
        if (System.getProperty(PROP_MAIL_LOG_PRODUCTION) != null) {
            logProduction = System.getProperty(PROP_MAIL_LOG_PRODUCTION);
        }

        if (System.getProperty(PROP_MAIL_LOG_ERRORS) != null) {
            logError = System.getProperty(PROP_MAIL_LOG_ERRORS);
        }

        if (System.getProperty(PROP_MAIL_LOG_DEBUGGING) != null) {
            logDebugging = System.getProperty(PROP_MAIL_LOG_DEBUGGING);
        }

        // Status messages go through the Logger only, never into the mail buffer.
        if (!isMailingEnabled) {
            if (this.theLogger.checkLog(logProduction)) {
                this.theLogger.logln(logProduction,
                    "Mailing of logs disabled...");
            }
        }

        if (!mailingMightBeForced) {
            if (this.theLogger.checkLog(logProduction)) {
                this.theLogger.logln(logProduction,
                    "Force of mailing of logs disabled...");
            }
        }

        // Runs after both flags are set, because it creates the buffer only when one of them is
        // true.
        init();
    }

    /**
     * Creates the buffer only if none exists and mailing is enabled or can be forced; calling it
     * again while a buffer exists keeps the content.
     */
    public void init() throws IOException {
        if ((theBAOS == null) &&
                ((this.isMailingEnabled) || (this.mailingMightBeForced))) {
            theBAOS = new ByteArrayOutputStream();
            theBAOS.reset();

            OutputStreamWriter theOSW = new OutputStreamWriter(theBAOS);
            theBW = new BufferedWriter(theOSW);
        }
    }

    /**
     * Appends a raw line, ended by the platform line separator, with no level check or prefix;
     * without a buffer it does nothing, and write errors are printed rather than thrown.
     */
    public void log(String message) {
        try {
            if (this.theBW != null) {
                this.theBW.write(message);
                this.theBW.newLine();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void log(String logLevel, String... message) {
        // The buffer gets exactly the levels the Logger routes somewhere; an unmapped level is
        // neither logged nor mailed.
        if (this.theLogger.checkLog(logLevel)) {
            this.theLogger.log(logLevel, message);

            // Example: log(L, "x=", "1") buffers the line "#x=1".
            StringBuilder theSB = new StringBuilder();
            theSB.append(INDENT);

            for (String anObject : message) {
                theSB.append(anObject);
            }

            log(theSB.toString());
        }
    }

    public void log(String logLevel, Throwable theException,
                    String... message) {
        if (this.theLogger.checkLog(logLevel)) {
            this.theLogger.log(logLevel, theException, message);

            StringBuilder theSB = new StringBuilder();
            theSB.append(INDENT);

            for (String anObject : message) {
                theSB.append(anObject);
            }

            // The mail gets only the exception's message (the text "null" if it has none), while
            // the Logger receives the whole exception.
            theSB.append(":");
            theSB.append(theException.getMessage());
            log(theSB.toString());
        }
    }

    public void logln(String logLevel, String... message) {
        if (this.theLogger.checkLog(logLevel)) {
            this.theLogger.logln(logLevel, message);

            StringBuilder theSB = new StringBuilder();
            theSB.append(INDENT);

            for (String anObject : message) {
                theSB.append(anObject);
            }

            log(theSB.toString());
        }
    }

    public Properties getProperties() {
        return this.propiedades;
    }

    /**
     * Example: with mail.send=false and mail.forced=true, closeAndSend(t) only logs that nothing
     * is sent, while closeAndSend(t, true) sends; with mail.send=true, force is ignored.
     */
    public void closeAndSend(String titulo, boolean force) {
        try {
            if ((!isMailingEnabled) &&
                    ((!mailingMightBeForced) || (!force))) {
                if (this.theLogger.checkLog(logProduction)) {
                    this.theLogger.logln(logProduction,
                        "MailLogger is not being sent.(", PROP_MAIL_SEND,
                        "!=true)");
                }
            } else {
                if (this.theBW != null) {
                    // Closing flushes the BufferedWriter into theBAOS before theBAOS is read.
                    this.theBW.close();
                }

                // Sent as the body when the buffer was already drained or never created.
                String elMensaje = "Content is null";

                if (this.theBAOS != null) {
                    elMensaje = this.theBAOS.toString();
                    this.theBAOS.reset();
                    // Once both references are dropped, a later closeAndSend sends "Content is
                    // null" unless init() creates a new buffer first.
                    this.theBAOS = null;
                    this.theBW = null;
                }

                if (this.theLogger.checkLog(logDebugging)) {
                    this.theLogger.logln(logDebugging,
                        "MailLogger is being sent...");
                }

                enviarNotificacionPorMail(titulo, elMensaje, this.propiedades);
            }
        } catch (Exception e) {
            this.theLogger.log(logError, e, "Error sending mail logger.");
        }
    }

    public void closeAndSend(String titulo) {
        closeAndSend(titulo, false);
    }

    private void enviarNotificacionPorMail(String titulo, String mensaje,
        Properties propiedades) throws MessagingException {
        // Obtenemos las direcciones de los administradores desde los properties
        Stack direccionesAdmin = new Stack();
        String direccion;
        int i = 1;
        String propMailToPreffix = PROP_MAIL_TO_PREFFIX;
        if (System.getProperty(PROP_MAIL_TO_EXTRA_PREFFIX) != null) {
            propMailToPreffix = propMailToPreffix +
                    System.getProperty(PROP_MAIL_TO_EXTRA_PREFFIX);
        }
        direccion =
                propiedades.getProperty(propMailToPreffix + i);

        // Stops at the first gap: with mail.to.1 and mail.to.3 set but not mail.to.2, only
        // mail.to.1 is used.
        while (direccion != null) {
            direccionesAdmin.push(direccion);
            i++;
            direccion =
                    propiedades.getProperty(propMailToPreffix + i);
        }

        // Obtenemos el HOST-SMTP
        String elHostSmtp = propiedades.getProperty(PROP_MAIL_HOST);

        // Si no tenemos SMTP host o recipients, no tendremos mail que enviar
        if ((elHostSmtp == null) || (elHostSmtp.trim().length() <= 0) ||
                direccionesAdmin.isEmpty()) {
            // Returns without sending; the buffer was already drained by closeAndSend, so its text
            // is lost.
            this.theLogger.logln(logError,
                "MailLogger was not sent, properties are not correct: SMTP-HOST=",
                elHostSmtp, ", number of recipients=",
                Integer.toString(direccionesAdmin.size()));

            return; // Por lo tanto salimos de este método.
        }

        // Obtenemos las propiedades del sistema y declaramos el nuevo host.
        Properties lasPropiedades = System.getProperties();
        // Writes the host into the JVM-wide system properties, which the default session is built
        // from.
        lasPropiedades.put("mail.smtp.host", elHostSmtp);

        // Declaramos nuestra sesión y el mensaje que vamos a mandar.
        Session laSesion = Session.getDefaultInstance(lasPropiedades, null);
        MimeMessage elMensaje = new MimeMessage(laSesion);

        // Declaramos el emisor, que es la dirección que ingresamos en la configuración
        String logFrom = propiedades.getProperty(PROP_MAIL_FROM);
        // mail.from is parsed as the sender; a malformed value throws, and the exception ends in
        // closeAndSend's catch.
        InternetAddress from = new InternetAddress(logFrom);
        elMensaje.setFrom(from);

        // Rellenamos los recipientes, tantos como encontraramos
        int  numeroDeAdministradores = direccionesAdmin.size();
        InternetAddress[] addresses = new InternetAddress[numeroDeAdministradores];

        for (i = 0; i < numeroDeAdministradores; i++) {
            // Popping the stack reverses the order: with mail.to.1=a and mail.to.2=b, addresses
            // becomes [b, a].
            addresses[i] = new InternetAddress((String) direccionesAdmin.pop());
            if (this.theLogger.checkLog(logDebugging)) {
                this.theLogger.logln(logDebugging, "Enviando mail a ",
                    addresses[i].toString());
            }
        }

        // Colocamos en el objeto del modo correcto los recipientes
        elMensaje.setRecipients(Message.RecipientType.TO, addresses);
        // Damos el asunto del mensaje y la fecha de envío
        elMensaje.setSubject(titulo);
        elMensaje.setSentDate(new Date());

        // Creamos un sub-mensaje con el texto del mail.
        MimeBodyPart primeraParte = new MimeBodyPart();
        primeraParte.setText(mensaje);

        // Creamos el multimensaje que tendrá todas las partes que contruyamos
        Multipart multiParte = new MimeMultipart();
        multiParte.addBodyPart(primeraParte);

        // Colocamos el moltimensaje en el mje
        elMensaje.setContent(multiParte);

        // Authenticates only when both mail.user and mail.keyword are non-blank.
        if ((propiedades.getProperty(PROP_MAIL_USER) != null) &&
                (propiedades.getProperty(PROP_MAIL_USER).trim().length() > 0) &&
                (propiedades.getProperty(PROP_MAIL_KEYWORD) != null) &&
                (propiedades.getProperty(PROP_MAIL_KEYWORD).trim().length() > 0)) {
            this.theLogger.logln(logProduction,
                "Authenticating to send email.");

            // mail.protocol names the store type, which is connected to the SMTP host with the
            // user and keyword before the send.
            Store theStore = laSesion.getStore(propiedades.getProperty(
                        PROP_MAIL_PROTOCOL));
            theStore.connect(elHostSmtp,
                propiedades.getProperty(PROP_MAIL_USER),
                propiedades.getProperty(PROP_MAIL_KEYWORD));
            this.theLogger.logln(logProduction, "Authenticated!.");

            // Finalmente enviamos el mensaje
            try {
                this.theLogger.logln(logProduction, "Sending mail...");
                // Transport.send is static: it opens its own connection from the message's session
                // and closes it afterwards.
                Transport.send(elMensaje);
                this.theLogger.logln(logProduction,
                    "MailLogger was succesfully sent.");
            }
            catch(Exception e)
            {

            	this.theLogger.log(logError, e, "Mailing failed.");
            }
            finally
            {
            	// The store served only to log in; its connection is closed once the mail is sent.
            	theStore.close();
            }
        } else {
            // Ahora trabajamos con el transporte de la sesión
            Transport elTransport = null;

            // Intentamos realizar la conexión. Como esto puede fallar, lo
            // blindamos con un try-catch
            try {
                // addresses is non-empty here because of the earlier check; the transport type
                // follows the first recipient's address type, and connect() with no arguments
                // takes its host from the session properties.
                elTransport = laSesion.getTransport(addresses[0]);
                elTransport.connect();

                // Finalmente enviamos el mensaje
                this.theLogger.logln(logProduction, "Sending mail...");
                Transport.send(elMensaje);
                this.theLogger.logln(logProduction,
                        "MailLogger was succesfully sent.");
            } catch (Exception e) {

                this.theLogger.log(logError, e, "Mailing failed.");
            } finally {
                // Cerramos la conexión con el servidor
                if (elTransport != null) {
                    try {
                        // A close failure is logged and does not undo a send that already
                        // succeeded.
                        elTransport.close();
                    } catch (Exception e) {
                        this.theLogger.log(logError, e,
                            "Error closing Transport object.");
                    }
                }
            }
        }
    }

    public Logger getTheLogger() {
        return this.theLogger;
    }

    /**
     * Delegates to the Logger, so a level tests the same on either object and matches what gets
     * buffered.
     */
    public boolean checkLog(String logLevel) {
        return this.theLogger.checkLog(logLevel);
    }
}
