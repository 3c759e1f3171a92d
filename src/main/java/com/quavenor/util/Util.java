package com.quavenor.util;

import com.quavenor.util.log.Log;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.SecureRandom;

/**
 * Frequently-used utility methods.
 * 
 */
public final class Util {
    /** Domain-appropriate random number generator. */
    protected static final SecureRandom RANDOM = new SecureRandom();
    /**
     * 36 characters, lowercase letters and digits, used for random strings.
     */
    private static final char[] ALPHABET = "abcdefghijklmnopqrstuvwxyz0123456789".toCharArray();
    
    /**
     * Sleeps the thread using the given {@code Thread#sleep(long)} method.
     * Is guaranteed not to throw an exception but will log the interruption
     * if it occurs.
     * 
     * @param howlongMillis How long (in millis) to sleep.
     */
    public static void sleep(long howlongMillis) {
        try {
            Thread.sleep(howlongMillis);
        } catch (InterruptedException ie) {
            // The interrupt is logged and swallowed. The sleep ends early and the thread's
            // interrupted flag is left cleared.
            Log.warn(Util.class, ie, "Error sleeping (no shit)");
        }
    }
    
    /**
     * Sleeps the thread using the given {@code Thread#sleep(long)} method.
     * 
     * @param howlongMillis How long (in millis) to sleep.
     */
    public static void sleepQuietly(long howlongMillis) {
        // An interrupt ends the sleep early without logging, and the interrupted flag is left
        // cleared.
        try {
            Thread.sleep(howlongMillis);
        } catch (InterruptedException ie) {
            // Do nothing
        }
    }
    
    /**
     * Returns a random int less than {@code range}.
     * 
     * @param range Exclusive upper bound of random range.
     * @return Random integer less than {@code range}.
     */
    public static long nextRandomInt(int range) {
        // The result is in [0, range). range must be positive, or nextInt throws
        // IllegalArgumentException.
        return RANDOM.nextInt(range);
    }
    
    /**
     * Returns a random long.
     * 
     * @return Random long.
     */
    public static long nextRandomLong() {
        return RANDOM.nextLong();
    }
    
    /**
     * Returns a new, random long ID.
     * 
     * @return Random long.
     */
    public static long createId() {
        // Drawn from SecureRandom; uniqueness is not checked.
        return nextRandomLong();
    }
    
    /**
     * The two's complement of value as 16 upper-case hex digits, zero-padded.
     */
    public static String formatHex(long value) {
        return String.format("%016X", value);
    }

    public static void noop() {
    }
    
    public static ByteBuffer asByteBuffer(String str) {
        return Charset.forName("UTF-8").encode(str);
    }
    
    public static String asString(ByteBuffer buffer) {
        return asString(buffer, "UTF-8");
    }
    
    public static String asString(ByteBuffer buffer, String encoding) {
        String result = Charset.forName(encoding).decode(buffer).toString();
        // Decoding advances the position to the limit. flip then sets the limit there and the
        // position to 0, so the bytes can be read again if decoding started at position 0.
        buffer.flip();
        return result;
    }
    
    public static String asString(byte[] buffer) {
        return asString(buffer, "UTF-8");
    }

    public static String asString(byte[] buffer, String encoding) {
    	try {
    		return new String(buffer, encoding);
    	} catch (UnsupportedEncodingException uee) {
    		// An unknown encoding name becomes an unchecked exception.
    		throw new RuntimeException(uee);
    	}
    }
        
    /** Prevent instantiation. */
    private Util() {  }
    
    /**
     * Returns a random identifier for use as a client ID, topic prefix, etc.
     * 
     * @return Random string.
     */
    public static String getRandomString() {
    	return getRandomString(20);
    }

    public static String getRandomString(int length) {
        String randomString = "";
        for(int i=0; i<length; i++) {
            // Each character is drawn independently from ALPHABET. A length of 0 or less returns
            // an empty string.
            randomString += ALPHABET[RANDOM.nextInt(ALPHABET.length)];
        }
        return randomString;
    }

}
