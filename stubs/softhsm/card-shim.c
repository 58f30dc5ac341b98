/*
 * Stands in for a supported card's PKCS#11 driver (Gemalto IDPrime .NET by default): hands every call on to
 * SoftHSM2 and rewrites the model field that C_GetTokenInfo reports, so the agent takes the token for that
 * card. The model comes from CARD_SHIM_MODEL (default "ID Prime .NET"). Built by make-token.sh.
 * SoftHSM always keeps one free slot with an uninitialised token, which a card reader does not have: C_GetSlotList
 * leaves it out, and the calls that name a slot answer CKR_SLOT_ID_INVALID for it.
 * C_Finalize only closes the sessions: the JDK's PKCS#11 wrapper keeps one connection per library and never calls
 * C_Initialize again, so SoftHSM stays initialised for the next use in the same JVM.
 */
#include <dlfcn.h>
#include <stdlib.h>
#include <string.h>

#ifndef SOFTHSM_LIB
#define SOFTHSM_LIB "/usr/lib/softhsm/libsofthsm2.so"
#endif

typedef unsigned long CK_RV;
typedef CK_RV (*CK_FN)();
/* CK_FUNCTION_LIST of PKCS#11 v2.x: version, then 68 entry points in the standard's order. */
typedef struct { unsigned char major, minor; CK_FN fn[68]; } CK_FUNCTION_LIST;

enum { C_FINALIZE = 1, C_GET_FUNCTION_LIST = 3, C_GET_SLOT_LIST = 4, C_GET_SLOT_INFO = 5, C_GET_TOKEN_INFO = 6,
       C_GET_MECHANISM_LIST = 7, C_GET_MECHANISM_INFO = 8, C_INIT_TOKEN = 9, C_INIT_PIN = 10, C_SET_PIN = 11,
       C_OPEN_SESSION = 12, C_CLOSE_ALL_SESSIONS = 14,
       MODEL_OFFSET = 64, MODEL_LEN = 16, FLAGS_OFFSET = 96, TOKEN_INFO_SIZE = 256,
       CKF_TOKEN_INITIALIZED = 0x400, CKR_SLOT_ID_INVALID = 3, CKR_BUFFER_TOO_SMALL = 0x150 };

static CK_FUNCTION_LIST list;
/* SoftHSM's own entry points, by index in the list. */
static CK_FN softhsm[68];

/* The slot holds SoftHSM's free token: present, but not initialised. */
static int isFreeSlot(unsigned long slot) {
    unsigned long info[TOKEN_INFO_SIZE / sizeof(unsigned long)];
    return softhsm[C_GET_TOKEN_INFO](slot, info) == 0
        && !(*(unsigned long *) ((unsigned char *) info + FLAGS_OFFSET) & CKF_TOKEN_INITIALIZED);
}

static CK_RV getSlotList(unsigned char tokenPresent, unsigned long *slots, unsigned long *count) {
    unsigned long all[64], n = 64, shown = 0, i;
    CK_RV rv = count ? softhsm[C_GET_SLOT_LIST](tokenPresent, all, &n) : 7 /* CKR_ARGUMENTS_BAD */;
    if (rv != 0)
        return rv;
    for (i = 0; i < n; i++)
        if (!isFreeSlot(all[i]))
            all[shown++] = all[i];
    if (slots && *count < shown)
        rv = CKR_BUFFER_TOO_SMALL;
    else if (slots)
        memcpy(slots, all, shown * sizeof(unsigned long));
    *count = shown;
    return rv;
}

#define SLOT_CALL(name, index, params, args) \
    static CK_RV name params { return isFreeSlot(slot) ? CKR_SLOT_ID_INVALID : softhsm[index] args; }
SLOT_CALL(getSlotInfo, C_GET_SLOT_INFO, (unsigned long slot, void *info), (slot, info))
SLOT_CALL(getMechanismList, C_GET_MECHANISM_LIST, (unsigned long slot, void *list, void *count), (slot, list, count))
SLOT_CALL(getMechanismInfo, C_GET_MECHANISM_INFO, (unsigned long slot, unsigned long type, void *info), (slot, type, info))
SLOT_CALL(initToken, C_INIT_TOKEN, (unsigned long slot, void *pin, unsigned long len, void *label), (slot, pin, len, label))
SLOT_CALL(openSession, C_OPEN_SESSION, (unsigned long slot, unsigned long flags, void *app, void *notify, void *session),
          (slot, flags, app, notify, session))

static CK_RV getTokenInfo(unsigned long slot, unsigned char *info) {
    CK_RV rv = isFreeSlot(slot) ? CKR_SLOT_ID_INVALID : softhsm[C_GET_TOKEN_INFO](slot, info);
    const char *model = getenv("CARD_SHIM_MODEL");
    if (rv == 0) {
        model = model ? model : "ID Prime .NET";
        memset(info + MODEL_OFFSET, ' ', MODEL_LEN);
        memcpy(info + MODEL_OFFSET, model, strnlen(model, MODEL_LEN));
    }
    return rv;
}

static CK_RV finalize(void *reserved) {
    unsigned long slots[64], count = 64, i;
    CK_RV rv = reserved ? 7 /* CKR_ARGUMENTS_BAD */ : softhsm[C_GET_SLOT_LIST](0, slots, &count);
    for (i = 0; rv == 0 && i < count; i++)
        list.fn[C_CLOSE_ALL_SESSIONS](slots[i]);
    return rv;
}

CK_RV C_GetFunctionList(CK_FUNCTION_LIST **out) {
    if (!softhsm[C_GET_TOKEN_INFO]) {
        void *lib = dlopen(SOFTHSM_LIB, RTLD_NOW | RTLD_LOCAL);
        CK_RV (*get)(CK_FUNCTION_LIST **) = lib ? (CK_RV (*)(CK_FUNCTION_LIST **)) dlsym(lib, "C_GetFunctionList") : NULL;
        CK_FUNCTION_LIST *real;
        if (!get || get(&real) != 0)
            return 5; /* CKR_GENERAL_ERROR */
        list = *real;
        memcpy(softhsm, real->fn, sizeof softhsm);
        list.fn[C_GET_FUNCTION_LIST] = (CK_FN) C_GetFunctionList;
        list.fn[C_GET_SLOT_LIST] = (CK_FN) getSlotList;
        list.fn[C_GET_SLOT_INFO] = (CK_FN) getSlotInfo;
        list.fn[C_GET_TOKEN_INFO] = (CK_FN) getTokenInfo;
        list.fn[C_GET_MECHANISM_LIST] = (CK_FN) getMechanismList;
        list.fn[C_GET_MECHANISM_INFO] = (CK_FN) getMechanismInfo;
        list.fn[C_INIT_TOKEN] = (CK_FN) initToken;
        list.fn[C_OPEN_SESSION] = (CK_FN) openSession;
        list.fn[C_FINALIZE] = (CK_FN) finalize;
    }
    *out = &list;
    return 0;
}

/* Exported like a card driver's own symbols, for callers that call them in the library directly. */
CK_RV C_InitPIN(unsigned long session, unsigned char *pin, unsigned long pinLen) {
    return list.fn[C_INIT_PIN](session, pin, pinLen);
}

CK_RV C_SetPIN(unsigned long session, unsigned char *oldPin, unsigned long oldLen, unsigned char *newPin, unsigned long newLen) {
    return list.fn[C_SET_PIN](session, oldPin, oldLen, newPin, newLen);
}
