/*
 * Holds the address, key store and password of a time-stamp authority; each value is set once in
 * the constructor and only read back through getters.
 */
package pl.pelritec.socrates.cryptoagent.command.base.data;

public class TimeStampAuthority {

    private String address;
    private String keyStore;
    private String password;

    public TimeStampAuthority(String address, String keyStore, String password) {
        this.address = address;
        this.keyStore = keyStore;
        this.password = password;
    }

    public String getAddress() {
        return address;
    }

    public String getKeyStore() {
        return keyStore;
    }

    public String getPassword() {
        return password;
    }
}
