/*
 * Judges a certificate password held in a SecretData against the length and character-kind rules,
 * and turns the state code into a Korean message for the user. validate decrypts the secret and
 * clears it before it tests the text.
 */
package com.zenvotro.mtsplus.security;

import com.selvetra.ks.KSException;

import app.crypto3.SecretData;

/** The certificate-password policy: at least 10 characters, with letters, digits and special characters. */
public class PasswordChecker {
    public static final int OK = 0;
    public static final int TOO_SHORT = 1;
    public static final int MISSING_KIND = 2;

    public int validate(SecretData password) {
        byte[] bytes;
        try {
            bytes = password.decrypt();
        } catch (KSException e) {
            return TOO_SHORT;  // nothing was typed
        }
        String text = new String(bytes, java.nio.charset.StandardCharsets.UTF_8);
        password.clear();
        // Length counts UTF-16 chars and is tested before kinds, so "abcdefgh1" (9 chars) gives
        // TOO_SHORT even though it lacks a special character.
        if (text.length() < 10) return TOO_SHORT;
        boolean letter = false, digit = false, special = false;
        // Anything that is neither a letter nor a digit counts as special, so "abcdefgh1 " (ending
        // in a space) returns OK.
        for (char c : text.toCharArray()) {
            if (Character.isLetter(c)) letter = true;
            else if (Character.isDigit(c)) digit = true;
            else special = true;
        }
        return letter && digit && special ? OK : MISSING_KIND;
    }

    public String getMessage(int state) {
        switch (state) {
            case OK: return "사용할 수 있는 비밀번호입니다.";
            case TOO_SHORT: return "인증서 비밀번호는 10자리 이상이어야 합니다.";
            // Every state other than OK and TOO_SHORT gets this message, including MISSING_KIND.
            default: return "인증서 비밀번호는 영문, 숫자, 특수문자를 모두 포함해야 합니다.";
        }
    }
}
