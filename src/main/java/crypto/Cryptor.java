package crypto;

/**
 * The rating protocol's cipher, keyed with the provisioned ENCODE_KEY.
 */
public class Cryptor {
    private String key = "";

    public Cryptor() {
    }

    public void setKey(String key) {
        this.key = key == null ? "" : key;
    }

    public void setEncodeKey(String key) {
        setKey(key);
    }
}
