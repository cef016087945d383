/*
 * Converts the raw history log bytes of a response into LogMessage entries. Each UTF-8 line is
 * parsed into a level, a timestamp and a message text and added to the response, and the raw bytes
 * are cleared afterwards. Parsing never throws: any part that can't be read is simply left unset
 * on that entry.
 */
package com.ixlatra.service.ui.http.messageHandler;

import com.ixlatra.service.CPService;
import com.ixlatra.service.ui.message.GetHistoryLogResponseMessage;
import com.ixlatra.service.ui.message.GetHistoryLogResponseMessage.LogMessage;
import com.ixlatra.service.ui.message.IHttpMessage;
import com.renrilin.core.CommandException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.IMessage;
import com.renrilin.service.IApiClientRuntime;
import com.renrilin.utils.Time;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Date;
import java.util.Locale;
import java.util.Scanner;

public class GetHistoryLogResponseMessageHandler extends AResponseMessageHandler {
    private static final Logger log = LoggerFactory.getLogger(GetHistoryLogResponseMessageHandler.class);

    public GetHistoryLogResponseMessageHandler(IApiClientRuntime runtime, CPService app) {
        super(runtime, app);
    }

    @Override
    public void handle(IMessage request, IHttpMessage response) throws CommandException {
        final GetHistoryLogResponseMessage logResponseMessage = (GetHistoryLogResponseMessage) response;
        try(Scanner input = new Scanner(new ByteArrayInputStream(logResponseMessage.getHistoryBytes()), StandardCharsets.UTF_8.name())) {
            while (input.hasNextLine()) {
                final String line = input.nextLine();
                // Every line yields one entry, even an unparseable one, so the number of entries
                // always equals the number of lines.
                final LogMessage logMsg = parseLogMessageFromString(line);
                logResponseMessage.addLogMessage(logMsg);
            }
        }
        // The raw bytes are cleared once parsed, so the response carries only the parsed entries.
        logResponseMessage.setHistoryBytes(null);
    }

    private static LogMessage parseLogMessageFromString(String rawLogMessage) {
        final LogMessage logMessage = new LogMessage();

        try {
            // The expected layout is a level character, a separator, the date from index 2, a
            // space, the time, a space, then the text. For "I 03/14/21 09:05AM Backup started",
            // the time starts at 11 and the message at 19. That gives message "Backup started" and
            // date text "03/14/21 09:05AM ", including the trailing space.
            final int dateStartIndex = 2;
            final int timeStartIndex = rawLogMessage.indexOf(" ", dateStartIndex) + 1;
            final int messageStartIndex = rawLogMessage.indexOf(" ", timeStartIndex) + 1;

            //Set Level
            final char logLevel = rawLogMessage.charAt(0);
            logMessage.setLevel(logLevel);

            //Set Message
            final String message = rawLogMessage.substring(messageStartIndex);
            logMessage.setMessage(message);

            //Set Timestamp
            final String rawDateTime = rawLogMessage.substring(dateStartIndex, messageStartIndex);
            try {
                Date date = Time.parseDateFromString("MM/dd/yy hh:mma", rawDateTime);
                logMessage.setTimestamp(date.getTime());
            } catch (ParseException e) {
                log.debug("Unable to parse date. date={}, locale={}", rawDateTime, Locale.getDefault());
            }
        } catch (Exception e) {
            log.debug("Error parsing log message, rawMessage={}", rawLogMessage, e);
        }

        return logMessage;
    }
}
