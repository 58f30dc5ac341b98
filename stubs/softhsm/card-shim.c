/*
 * Stands in for a supported card's PKCS#11 driver (Gemalto IDPrime .NET by default): hands every call on to
 * SoftHSM2 and only rewrites the model field that C_GetTokenInfo reports, so the agent takes the token for that
 * card. The model comes from CARD_SHIM_MODEL (default "ID Prime .NET"). Built by make-token.sh.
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

enum { C_FINALIZE = 1, C_GET_FUNCTION_LIST = 3, C_GET_SLOT_LIST = 4, C_GET_TOKEN_INFO = 6, C_INIT_PIN = 10, C_SET_PIN = 11,
       C_CLOSE_ALL_SESSIONS = 14,
       MODEL_OFFSET = 64, MODEL_LEN = 16 };

static CK_FUNCTION_LIST list;
static CK_FN softhsmGetTokenInfo;

static CK_RV getTokenInfo(unsigned long slot, unsigned char *info) {
    CK_RV rv = softhsmGetTokenInfo(slot, info);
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
    CK_RV rv = reserved ? 7 /* CKR_ARGUMENTS_BAD */ : list.fn[C_GET_SLOT_LIST](0, slots, &count);
    for (i = 0; rv == 0 && i < count; i++)
        list.fn[C_CLOSE_ALL_SESSIONS](slots[i]);
    return rv;
}

CK_RV C_GetFunctionList(CK_FUNCTION_LIST **out) {
    if (!softhsmGetTokenInfo) {
        void *softhsm = dlopen(SOFTHSM_LIB, RTLD_NOW | RTLD_LOCAL);
        CK_RV (*get)(CK_FUNCTION_LIST **) = softhsm ? (CK_RV (*)(CK_FUNCTION_LIST **)) dlsym(softhsm, "C_GetFunctionList") : NULL;
        CK_FUNCTION_LIST *real;
        if (!get || get(&real) != 0)
            return 5; /* CKR_GENERAL_ERROR */
        list = *real;
        list.fn[C_GET_FUNCTION_LIST] = (CK_FN) C_GetFunctionList;
        list.fn[C_GET_TOKEN_INFO] = (CK_FN) getTokenInfo;
        list.fn[C_FINALIZE] = (CK_FN) finalize;
        softhsmGetTokenInfo = real->fn[C_GET_TOKEN_INFO];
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
