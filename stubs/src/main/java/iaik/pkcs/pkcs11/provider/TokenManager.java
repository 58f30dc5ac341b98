// Stands in for IAIK's TokenManager: the token in one slot of a PKCS#11 module, its pooled session, user login and key store.
package iaik.pkcs.pkcs11.provider;

import java.util.ArrayList;
import java.util.List;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.Module;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.Slot;
import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.objects.PKCS11Object;
import iaik.pkcs.pkcs11.objects.PrivateKey;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

public class TokenManager {

    private final IAIKPkcs11 provider;
    private final Module module;
    private final long slotId;
    private PoolToken token;
    private Session session;
    private TokenKeyStore keyStore;

    TokenManager(IAIKPkcs11 provider, Module module, long slotId) {
        this.provider = provider;
        this.module = module;
        this.slotId = slotId;
    }

    public IAIKPkcs11 getProvider() {
        return provider;
    }

    /** The token of the provider's SLOT_ID, or of the first slot holding a token when none is set. */
    public synchronized PoolToken getToken() throws TokenException {
        if (token == null) {
            try {
                module.initialize(null);
            } catch (PKCS11Exception e) {
                if (e.getErrorCode() != PKCS11Constants.CKR_CRYPTOKI_ALREADY_INITIALIZED) {
                    throw e;
                }
            }
            for (Slot slot : module.getSlotList(true)) {
                if (slotId < 0 || slot.getSlotID() == slotId) {
                    token = new PoolToken(slot);
                    break;
                }
            }
            if (token == null) {
                throw new TokenException("No token in slot " + slotId);
            }
        }
        return token;
    }

    public synchronized TokenKeyStore getKeyStore() {
        if (keyStore == null) {
            keyStore = new TokenKeyStore(this);
        }
        return keyStore;
    }

    /** The pooled read-write session; opened on first use. */
    synchronized Session getSession() throws TokenException {
        // One session serves every caller in this stub, where the library's TokenManager keeps a
        // pool of sessions.
        if (session == null) {
            session = getToken().openSession(true, true, null, null);
        }
        return session;
    }

    public synchronized void clearSessionPool(boolean closeSessions) {
        if (session != null && closeSessions) {
            try {
                session.closeSession();
            } catch (TokenException e) {
                // the session is gone already
            }
        }
        session = null;
    }

    /** Logs the user in and keeps the PIN for later logins; with no PIN the login manager may let the token's PIN pad take it. */
    public void loginUser(Session s, char[] pin) throws TokenException {
        try {
            if (pin == null && !provider.getLoginManager().useProtectedAuthenticationPath()) {
                throw new IAIKPkcs11AuthenticationException("No PIN given for the token", null);
            }
            s.login(Session.UserType.USER, pin);
            if (pin != null) {
                provider.setUserPIN(pin);
            }
        } catch (PKCS11Exception e) {
            if (e.getErrorCode() == PKCS11Constants.CKR_PIN_INCORRECT || e.getErrorCode() == PKCS11Constants.CKR_PIN_LOCKED
                    || e.getErrorCode() == PKCS11Constants.CKR_PIN_LEN_RANGE) {
                throw new IAIKPkcs11AuthenticationException(e.getMessage(), e);
            }
            throw e;
        }
    }

    synchronized void logout() throws TokenException {
        try {
            getSession().logout();
        } catch (PKCS11Exception e) {
            if (e.getErrorCode() != PKCS11Constants.CKR_USER_NOT_LOGGED_IN) {
                throw e;
            }
        }
    }

    /** Logs in with the PIN the provider was given when the token asks for a login. */
    synchronized void ensureLoggedIn() throws TokenException {
        char[] pin = provider.getUserPIN();
        if (pin != null) {
            try {
                loginUser(getSession(), pin);
            } catch (PKCS11Exception e) {
                if (e.getErrorCode() != PKCS11Constants.CKR_USER_ALREADY_LOGGED_IN) {
                    throw e;
                }
            }
        }
    }

    synchronized List<PKCS11Object> find(PKCS11Object template) throws TokenException {
        Session s = getSession();
        List<PKCS11Object> found = new ArrayList<>();
        s.findObjectsInit(template);
        try {
            for (PKCS11Object[] objects = s.findObjects(16); objects.length > 0; objects = s.findObjects(16)) {
                for (PKCS11Object object : objects) {
                    found.add(object);
                }
            }
        } finally {
            s.findObjectsFinal();
        }
        return found;
    }

    /** Signs with the key; after a logout (which drops the handles of private objects) logs in again and finds the key by its CKA_ID. */
    synchronized byte[] sign(Mechanism mechanism, Key key, byte[] data) throws TokenException {
        Session s = getSession();
        try {
            s.signInit(mechanism, key);
        } catch (PKCS11Exception e) {
            long code = e.getErrorCode();
            if (code != PKCS11Constants.CKR_USER_NOT_LOGGED_IN && code != PKCS11Constants.CKR_KEY_HANDLE_INVALID && code != PKCS11Constants.CKR_OBJECT_HANDLE_INVALID) {
                throw e;
            }
            ensureLoggedIn();
            PrivateKey template = new PrivateKey();
            template.getId().setByteArrayValue(key.getId().getByteArrayValue());
            List<PKCS11Object> found = find(template);
            if (found.isEmpty()) {
                throw e;
            }
            key.setObjectHandle(found.get(0).getObjectHandle());
            s.signInit(mechanism, key);
        }
        return s.sign(data);
    }

    synchronized PKCS11Object create(PKCS11Object template) throws TokenException {
        return getSession().createObject(template);
    }

    synchronized void destroy(PKCS11Object object) throws TokenException {
        getSession().destroyObject(object);
    }

    /** The token whose sessions this manager opens. */
    public class PoolToken extends Token {

        PoolToken(Slot slot) {
            super(slot);
        }

        /** Closes the sessions this provider opened on the token. */
        public void closeAllSessions() {
            // The wrapper's Token.closeAllSessions calls C_CloseAllSessions, which closes every
            // session of the application on the token; this override closes only this manager's
            // one session.
            clearSessionPool(true);
        }
    }
}
