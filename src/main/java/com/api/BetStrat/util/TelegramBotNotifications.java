/*
 * Posts a form-encoded sendMessage request to the configured API URL with the chat id, text and
 * HTML parse mode. Spring calls the three setters when it creates the component, filling the
 * static fields the send method reads; a send before that builds its request from nulls. Failures
 * are logged, never thrown, and a reply of any status is only logged, so callers cannot tell
 * whether a message arrived.
 */
package com.api.BetStrat.util;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Sends HTML messages through the Telegram Bot API's sendMessage. The settings are injected into
 * static fields, since the callers reach it statically.
 */
@Component
public class TelegramBotNotifications {

    private static final Logger LOGGER = LoggerFactory.getLogger(TelegramBotNotifications.class);

    /**
     * Shared by every send and never closed.
     */
    private static final CloseableHttpClient httpClient = HttpClients.createDefault();

    private static String apiUrl;
    private static String botToken;
    private static String chatId;

    @Value("${telegram.api-url}")
    public void setApiUrl(final String value) { apiUrl = value; }

    @Value("${telegram.bot-token}")
    public void setBotToken(final String value) { botToken = value; }

    @Value("${telegram.chat-id}")
    public void setChatId(final String value) { chatId = value; }

    public static void sendToTelegram(final String message) {
        // The bot token is part of the path, as /bot<token>/sendMessage.
        final HttpPost request = new HttpPost(apiUrl + "/bot" + botToken + "/sendMessage");
        request.setEntity(new UrlEncodedFormEntity(List.of(
                new BasicNameValuePair("chat_id", chatId),
                new BasicNameValuePair("text", message),
                new BasicNameValuePair("parse_mode", "HTML")), StandardCharsets.UTF_8));

        // The reply body is not read; closing the response frees the connection.
        try (final CloseableHttpResponse response = httpClient.execute(request)) {
            LOGGER.info("Response from Telegram: " + response.getStatusLine().toString());
        } catch (Exception e) {
            LOGGER.error(e.getMessage());
        }
    }
}
