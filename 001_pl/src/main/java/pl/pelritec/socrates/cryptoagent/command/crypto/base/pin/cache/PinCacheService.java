package pl.pelritec.socrates.cryptoagent.command.crypto.base.pin.cache;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import javax.inject.Singleton;

import pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base.SecureCode;

/**
 * Cache przechowujący kody PIN
 *
 */
@Singleton
public class PinCacheService {

    /**
     * Keys combine serial number and qualified flag, so the same card has separate entries per
     * profile.
     */
    private Map<Map.Entry<String, Boolean>, PinCacheEntry> cache = new HashMap<>();
    /*
    Aktualnie zaplanowane w cache'u zadania, w celu wyczyszczenia cache'a
    po pewnym czasie
     */
    private Map<Map.Entry<String, Boolean>, Timer> cacheCleaningScheduledTasks = new HashMap<>();

    /**
     * Dodaje kod PIN do cache'a
     *
     * @param cardSerialNumber    Numer seryjny certyfikatu kwalifikowanego karty (@nonnull)
     * @param qualifiedProfile    Atrybut profilu kwalifikowanego
     * @param pin                 Kod PIN do przychowania (@nonnull)
     * @param timeout             Czas przez jaki kod PIN ma być przechowywany w cache'u
     * @param invocations         Liczba wywołań metody w której pobierany jest kod PIN, po wykonaniu którch
     *                            kod ma zostać usunięty z cache'u
     */
    public synchronized void add(String cardSerialNumber, boolean qualifiedProfile, SecureCode pin, Integer timeout, Integer invocations) {
        // A zero or negative limit means nothing is cached at all; null for either means that
        // limit is not applied.
        if (timeout != null && timeout <= 0 || invocations != null && invocations <= 0)
            return;

        AbstractMap.SimpleImmutableEntry<String, Boolean> cardAndProfileInfo = wrapCardInfoParameters(cardSerialNumber, qualifiedProfile);

        // The PIN is copied, so the cache owns its own buffer and can clear it without touching
        // the caller's.
        cache.put(cardAndProfileInfo, new PinCacheEntry(new SecureCode(pin), invocations));
        // Replacing an entry must drop the old timer, or it would remove the new PIN early; with a
        // null timeout the new entry then has no expiry.
        cancelRemoval(cardAndProfileInfo); // anulowanie istniejącego zadania usuwającego
        if (timeout != null)
            scheduleRemoval(cardAndProfileInfo, timeout);
    }

    /**
     * Pobiera kod PIN z cache'a
     *
     * @param cardSerialNumber Numer seryjny certyfikatu kwalifikowanego karty (@nonnull)
     * @param qualifiedProfile Atrybut profilu kwalifikowanego
     * @return Kod PIN przechowywany w cache'u - <code>null</code> jeżeli nie ma kodu
     * odpowiadającego danej karcie
     */
    public synchronized SecureCode get(String cardSerialNumber, boolean qualifiedProfile) {
        return get(wrapCardInfoParameters(cardSerialNumber, qualifiedProfile));
    }

    /**
     * Usuwa kod PIN z cache'a
     *
     * @param cardSerialNumber Numer seryjny certyfikatu kwalifikowanego karty (@nonnull)
     * @param qualifiedProfile Atrybut profilu kwalifikowanego
     */
    public synchronized void remove(String cardSerialNumber, boolean qualifiedProfile) {
        remove(wrapCardInfoParameters(cardSerialNumber, qualifiedProfile));
    }

    /**
     * Pobiera kod PIN z cache'a
     *
     * @param cardAndProfileInfo numer seryjny certyfikatu kwalifikowanego karty i atrybut profilu (@nonnull)
     * @return Kod PIN zawarty w cache'u - jeżeli nie ma kodu dla danej karty to
     * zwracane jest <code>null</code>
     */
    private synchronized SecureCode get(AbstractMap.SimpleImmutableEntry<String, Boolean> cardAndProfileInfo) {
        if (!isPinCached(cardAndProfileInfo)) return null;

        PinCacheEntry cachedPin = cache.get(cardAndProfileInfo);
        try {
            // null check co do wpisu w cache'u wykonywany jest przez metodę isPinCached
            return new SecureCode(cachedPin.getPin());
        } finally {
            // Runs after the copy is made, so the read that reaches the limit still returns the
            // PIN before the entry is removed.
            if (cachedPin.invocationsExceeded())
                remove(cardAndProfileInfo);
        }
    }

    /**
     * Usuwa kod PIN z cache'a
     *
     * @param cardAndProfileInfo numer seryjny certyfikatu kwalifikowanego karty i atrybut profilu (@nonnull)
     */
    private synchronized void remove(AbstractMap.SimpleImmutableEntry<String, Boolean> cardAndProfileInfo) {
        if (isPinCached(cardAndProfileInfo)) {
            // The buffer is cleared before the entry is dropped so the PIN does not linger in
            // memory.
            cache.get(cardAndProfileInfo).getPin().clear(); // zerowanie zawartości bufora
            cache.remove(cardAndProfileInfo);
        }
        cancelRemoval(cardAndProfileInfo); // zatrzymanie wątku Timer powiązanego z wpisem
    }

    /**
     * Sprawdza czy w cache'u róznież zawiera wpis powiązany z taką kartą
     *
     * @param cardAndProfileInfo numer seryjny certyfikatu kwalifikowanego karty i atrybut profilu (@nonnull)
     * @return - <code>true</code> - jeżeli w cache'u istnieje niepusty (<code>non-null</code>) wpis o kluczu
     * <code>cardAndProfileInfo</code>, <code>false</code> - w przeciwnym razie
     */
    private synchronized boolean isPinCached(AbstractMap.SimpleImmutableEntry<String, Boolean> cardAndProfileInfo) {
        return cache.containsKey(cardAndProfileInfo) && cache.get(cardAndProfileInfo) != null;
    }

    /**
     * Zaplanowanie usunięcia wpisu w cache'u powiązanego z daną kartą
     *
     * @param cardAndProfileInfo numer seryjny certyfikatu kwalifikowanego karty i atrybut profilu (@nonnull)
     * @param timeout            Czas w sekundach, po którym wpis zostanie usunięty
     */
    private void scheduleRemoval(AbstractMap.SimpleImmutableEntry<String, Boolean> cardAndProfileInfo, Integer timeout) {
        TimerTask removalFromCacheTask = new TimerTask() {
            @Override
            public synchronized void run() {
                // The task locks on itself; remove takes the service lock, so it cannot run in the
                // middle of add or get.
                remove(cardAndProfileInfo);
            }
        };

        // One Timer, and so one background thread, per scheduled entry; cancelRemoval cancels it
        // when the entry is replaced or removed.
        Timer scheduler = new Timer();
        // Timeout is in seconds, e.g. 30 gives a 30000 ms delay.
        scheduler.schedule(removalFromCacheTask, TimeUnit.SECONDS.toMillis(timeout));
        cacheCleaningScheduledTasks.put(cardAndProfileInfo, scheduler);
    }

    /**
     * Anuluje uprzednio zaplanowane usunięcie wpisu w cache'u powiązanego z daną kartą
     *
     * @param cardAndProfileInfo numer seryjny certyfikatu kwalifikowanego karty i atrybut profilu (@nonnull)
     */
    private void cancelRemoval(AbstractMap.SimpleImmutableEntry<String, Boolean> cardAndProfileInfo) {
        if (isRemovalTaskScheduled(cardAndProfileInfo)) {
            cacheCleaningScheduledTasks.get(cardAndProfileInfo).cancel();
            cacheCleaningScheduledTasks.remove(cardAndProfileInfo);
        }
    }

    /**
     * Sprawdza czy istnieje zakolejkowane zadanie usunięcia wpisu w cache'u powiązanego z danym certyfikatem
     *
     * @param cardAndProfileInfo numer seryjny certyfikatu kwalifikowanego karty i atrybut profilu (@nonnull)
     * @return - <code>true</code> gdy we wpisie jest niepusty (<code>non-null</code>) obiekt <code>Timer</code>
     * o kluczu = <code>cardAndProfileInfo</code>, <code>false</code> - w przeciwnym razie
     */
    private boolean isRemovalTaskScheduled(AbstractMap.SimpleImmutableEntry<String, Boolean> cardAndProfileInfo) {
        return cacheCleaningScheduledTasks.containsKey(cardAndProfileInfo) && cacheCleaningScheduledTasks.get(cardAndProfileInfo) != null;
    }

    /**
     * Połączenie parametrów informacji o karcie
     *
     * @param cardSerialNumber Numer seryjny certyfikatu kwalifikowanego karty (@nonnull)
     * @param qualifiedProfile Atrybut profilu kwalifikowanego
     * @return Parametry informacji o karcie, które mogą być używne jako <code>immutable</code> klucz
     */
    private AbstractMap.SimpleImmutableEntry<String, Boolean> wrapCardInfoParameters(String cardSerialNumber, boolean qualifiedProfile) {
        // SimpleImmutableEntry supplies equals and hashCode over both values, so equal serial and
        // flag pairs map to the same key.
        return new AbstractMap.SimpleImmutableEntry<>(cardSerialNumber, qualifiedProfile);
    }

}
