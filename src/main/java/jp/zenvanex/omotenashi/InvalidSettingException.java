package jp.zenvanex.omotenashi;

/**
 * Thrown when a setting in the host app's AndroidManifest.xml is missing or wrong.
 */
public class InvalidSettingException extends RuntimeException {

    public InvalidSettingException(String key, String message) {
        super(key + " " + message);
    }
}
