/*
 * Translates between integer service codes and fully qualified protobuf message class names in
 * both directions, and flags which codes skip decryption. Three static maps are filled once during
 * class initialization by double-brace initializers, which create anonymous HashMap subclasses.
 * After that they are only read, through three static lookup methods. CODE_TO_MODEL and
 * MODEL_TO_CODE are kept by hand as mirror images, so adding or renumbering a message means
 * editing both tables the same way. IS_DECODE is separate: isDecode reads only its keys, and each
 * of those keys also appears in CODE_TO_MODEL.
 */
package com.j1.pb.service.mapping;

import java.util.HashMap;
import java.util.Map;

/**
 * 服务编号映射 服务编号与pb类名的相互映射
 */
public final class ServiceCodeMapping {

    /**
     * 映射不需要解密的code
     */
    private static final Map<Integer, Boolean> IS_DECODE = new HashMap<Integer, Boolean>() {
        {
            // Code 3408 is the one mapped to HYSystem$KeepLiveRequest below, and its presence here
            // makes isDecode(3408) return false. The stored Boolean is never read, so put(3408,
            // false) would still exempt the code.
            put(3408, true);
            // Code 3421 resolves to HYSystem$forceOfflineRequest in CODE_TO_MODEL, and it is
            // exempted the same way as 3408. Any code added here must be a key that callers
            // actually pass to isDecode, because a lookup miss means decryption is required.
            put(3421, true);
        }
    };

    /**
     * 映射code到pb类名
     */
    private static final Map<Integer, String> CODE_TO_MODEL = new HashMap<Integer, String>() {
        {
            // Each value uses the binary-name form with '$' before the nested message type, which
            // is what Class.getName() returns for a nested class. A value written with a dot
            // instead would not equal the runtime name. Requests and responses usually take
            // consecutive codes, for example 3453 for DrugSecurityRequest and 3454 for
            // DrugSecurityResponse. If a code were put twice, HashMap would keep only the class
            // from the last put.
            put(3453, "com.j1.pb.model.HYBaike$DrugSecurityRequest");
            put(3454, "com.j1.pb.model.HYBaike$DrugSecurityResponse");
            put(3455, "com.j1.pb.model.HYBaike$HealthBaikeRequest");
            put(3456, "com.j1.pb.model.HYBaike$HealthBaikeResponse");
            put(3457, "com.j1.pb.model.HYBaike$IllnessCheckRequest");
            put(3458, "com.j1.pb.model.HYBaike$IllnessCheckResponse");
            put(3459, "com.j1.pb.model.HYBaike$SearchRemindRequest");
            put(3460, "com.j1.pb.model.HYBaike$SearchRemindResponse");
            put(3461, "com.j1.pb.model.HYBaike$SearchBaikeRequest");
            put(3462, "com.j1.pb.model.HYBaike$SearchBaikeResponse");
            // The HYChat codes have gaps (3328, 3329 and 3332 to 3335 are not listed), so
            // getModelByCode returns null for those numbers.
            put(3324, "com.j1.pb.model.HYChat$DocWithIDRequest");
            put(3325, "com.j1.pb.model.HYChat$DocWithIDResponse");
            put(3326, "com.j1.pb.model.HYChat$SendMsgRequest");
            put(3327, "com.j1.pb.model.HYChat$SendMsgResponse");
            put(3330, "com.j1.pb.model.HYChat$ChatRecordRequest");
            put(3331, "com.j1.pb.model.HYChat$ChatRecordResponse");
            put(3336, "com.j1.pb.model.HYChat$GetMyConsultRequest");
            put(3337, "com.j1.pb.model.HYChat$GetMyConsultResponse");
            put(3338, "com.j1.pb.model.HYChat$ShakeRequest");
            put(3339, "com.j1.pb.model.HYChat$ShakeResponse");
            put(3428, "com.j1.pb.model.HYChat$ChatVerifyRequest");
            put(3429, "com.j1.pb.model.HYChat$ChatVerifyResponse");
            put(3433, "com.j1.pb.model.HYChat$TalkDisagreeRequest");
            put(3342, "com.j1.pb.model.HYDoctor$RecommendedDocRequest");
            put(3343, "com.j1.pb.model.HYDoctor$RecommendedDocResponse");
            put(3344, "com.j1.pb.model.HYDoctor$PrivateDocRequest");
            put(3345, "com.j1.pb.model.HYDoctor$PrivateDocResponse");
            put(3346, "com.j1.pb.model.HYDoctor$AllDocRequest");
            put(3347, "com.j1.pb.model.HYDoctor$AllDocResponse");
            put(3348, "com.j1.pb.model.HYDoctor$GetDoctorInfoRequest");
            put(3349, "com.j1.pb.model.HYDoctor$GetDoctorInfoResponse");
            // EditDoctorInfo uses 3411/3412, outside HYDoctor's 3342–3349 run. Entries are grouped
            // by outer class, not by code order, and a HashMap keeps no insertion order anyway, so
            // the position of an entry in this list has no effect.
            put(3411, "com.j1.pb.model.HYDoctor$EditDoctorInfoRequest");
            put(3412, "com.j1.pb.model.HYDoctor$EditDoctorInfoResponse");
            put(3350, "com.j1.pb.model.HYDossier$IllHistoryRequest");
            put(3351, "com.j1.pb.model.HYDossier$IllHistoryResponse");
            put(3352, "com.j1.pb.model.HYDossier$RemoveIllHistoryRequest");
            put(3353, "com.j1.pb.model.HYDossier$RemoveIllHistoryResponse");
            put(3354, "com.j1.pb.model.HYDossier$SingleIllDetailRequest");
            put(3355, "com.j1.pb.model.HYDossier$SingleIllDetailResponse");
            put(3356, "com.j1.pb.model.HYDossier$AddIllRequest");
            put(3357, "com.j1.pb.model.HYDossier$AddIllResponse");
            put(3360, "com.j1.pb.model.HYHome$GetHomePageRequest");
            put(3361, "com.j1.pb.model.HYHome$GetHomePageResponse");
            put(3368, "com.j1.pb.model.HYHome$GetSearchedRequest");
            put(3369, "com.j1.pb.model.HYHome$GetSearchedResponse");
            put(3435, "com.j1.pb.model.HYHome$HomeBannerRequest");
            put(3436, "com.j1.pb.model.HYHome$HomeBannerResponse");
            put(3449, "com.j1.pb.model.HYHome$ScanRequest");
            put(3450, "com.j1.pb.model.HYHome$ScanResponse");
            put(3451, "com.j1.pb.model.HYHome$NewsRequest");
            put(3452, "com.j1.pb.model.HYHome$NewsResponse");
            put(3370, "com.j1.pb.model.HYQuestion$AllQuestionRequest");
            put(3371, "com.j1.pb.model.HYQuestion$AllQuestionResponse");
            put(3372, "com.j1.pb.model.HYQuestion$PostQuestionRequest");
            put(3373, "com.j1.pb.model.HYQuestion$PostQuestionResponse");
            put(3374, "com.j1.pb.model.HYQuestion$GetMyQuestionRequest");
            put(3375, "com.j1.pb.model.HYQuestion$GetMyQuestionResponse");
            put(3376, "com.j1.pb.model.HYQuestion$GetQuestionDetailRequest");
            put(3377, "com.j1.pb.model.HYQuestion$GetQuestionDetailResponse");
            put(3378, "com.j1.pb.model.HYQuestion$GetDepartmentRequest");
            put(3379, "com.j1.pb.model.HYQuestion$GetDepartmentResponse");
            put(3415, "com.j1.pb.model.HYQuestion$PostAnswerRequest");
            put(3416, "com.j1.pb.model.HYQuestion$PostAnswerResponse");
            put(3417, "com.j1.pb.model.HYQuestion$MyRepliedQuestionListRequest");
            put(3418, "com.j1.pb.model.HYQuestion$MyRepliedQuestionListResponse");
            // 3408 and 3421 in this HYSystem block are the only codes listed in IS_DECODE. They
            // still resolve to a class here, but isDecode reports false for them.
            put(3408, "com.j1.pb.model.HYSystem$KeepLiveRequest");
            put(3434, "com.j1.pb.model.HYSystem$VersionRequest");
            put(3409, "com.j1.pb.model.HYSystem$VerifyRequest");
            put(3410, "com.j1.pb.model.HYSystem$VerifyResponse");
            put(3419, "com.j1.pb.model.HYSystem$deviceTokenRequest");
            put(3420, "com.j1.pb.model.HYSystem$deviceInfoRequest");
            put(3425, "com.j1.pb.model.HYSystem$deviceInfoResponse");
            put(3421, "com.j1.pb.model.HYSystem$forceOfflineRequest");
            put(3382, "com.j1.pb.model.HYTrade$AllMyConsultOrdersRequest");
            put(3383, "com.j1.pb.model.HYTrade$AllMyConsultOrdersResponse");
            // 3257/3258 are the lowest codes in the table, although they appear near the end.
            // Lookup depends only on the key, never on where the line sits.
            put(3257, "com.j1.pb.model.HYUser$LoginRequest");
            put(3258, "com.j1.pb.model.HYUser$LoginResponse");
            put(3427, "com.j1.pb.model.HYUser$loginVerifyRequest");
            put(3390, "com.j1.pb.model.HYUser$RegisterRequest");
            put(3391, "com.j1.pb.model.HYUser$RegisterResponse");
            put(3392, "com.j1.pb.model.HYUser$RegisterStop2Request");
            put(3393, "com.j1.pb.model.HYUser$RegisterStop2Response");
            put(3406, "com.j1.pb.model.HYUser$RegisterStop3Request");
            put(3407, "com.j1.pb.model.HYUser$RegisterStop3Response");
            put(3423, "com.j1.pb.model.HYUser$PatientListRequest");
            put(3424, "com.j1.pb.model.HYUser$PatientListResponse");
            put(3437, "com.j1.pb.model.HYUser$UserDetailRequest");
            put(3438, "com.j1.pb.model.HYUser$UserDetailResponse");
        }
    };

    /**
     * 映射pb类名到code
     */
    private static final Map<String, Integer> MODEL_TO_CODE = new HashMap<String, Integer>() {
        {
            // Each line here must be the exact inverse of a CODE_TO_MODEL line. For example,
            // getModelByCode(3453) yields "com.j1.pb.model.HYBaike$DrugSecurityRequest", and
            // getCodeByModel on that string yields 3453 again. A typo in one table alone breaks
            // only that direction, so the round trip from code to class and back stops matching.
            put("com.j1.pb.model.HYBaike$DrugSecurityRequest", 3453);
            put("com.j1.pb.model.HYBaike$DrugSecurityResponse", 3454);
            put("com.j1.pb.model.HYBaike$HealthBaikeRequest", 3455);
            put("com.j1.pb.model.HYBaike$HealthBaikeResponse", 3456);
            put("com.j1.pb.model.HYBaike$IllnessCheckRequest", 3457);
            put("com.j1.pb.model.HYBaike$IllnessCheckResponse", 3458);
            put("com.j1.pb.model.HYBaike$SearchRemindRequest", 3459);
            put("com.j1.pb.model.HYBaike$SearchRemindResponse", 3460);
            put("com.j1.pb.model.HYBaike$SearchBaikeRequest", 3461);
            put("com.j1.pb.model.HYBaike$SearchBaikeResponse", 3462);
            put("com.j1.pb.model.HYChat$DocWithIDRequest", 3324);
            put("com.j1.pb.model.HYChat$DocWithIDResponse", 3325);
            put("com.j1.pb.model.HYChat$SendMsgRequest", 3326);
            put("com.j1.pb.model.HYChat$SendMsgResponse", 3327);
            put("com.j1.pb.model.HYChat$ChatRecordRequest", 3330);
            put("com.j1.pb.model.HYChat$ChatRecordResponse", 3331);
            put("com.j1.pb.model.HYChat$GetMyConsultRequest", 3336);
            put("com.j1.pb.model.HYChat$GetMyConsultResponse", 3337);
            put("com.j1.pb.model.HYChat$ShakeRequest", 3338);
            put("com.j1.pb.model.HYChat$ShakeResponse", 3339);
            put("com.j1.pb.model.HYChat$ChatVerifyRequest", 3428);
            put("com.j1.pb.model.HYChat$ChatVerifyResponse", 3429);
            put("com.j1.pb.model.HYChat$TalkDisagreeRequest", 3433);
            put("com.j1.pb.model.HYDoctor$RecommendedDocRequest", 3342);
            put("com.j1.pb.model.HYDoctor$RecommendedDocResponse", 3343);
            put("com.j1.pb.model.HYDoctor$PrivateDocRequest", 3344);
            put("com.j1.pb.model.HYDoctor$PrivateDocResponse", 3345);
            put("com.j1.pb.model.HYDoctor$AllDocRequest", 3346);
            put("com.j1.pb.model.HYDoctor$AllDocResponse", 3347);
            put("com.j1.pb.model.HYDoctor$GetDoctorInfoRequest", 3348);
            put("com.j1.pb.model.HYDoctor$GetDoctorInfoResponse", 3349);
            put("com.j1.pb.model.HYDoctor$EditDoctorInfoRequest", 3411);
            put("com.j1.pb.model.HYDoctor$EditDoctorInfoResponse", 3412);
            put("com.j1.pb.model.HYDossier$IllHistoryRequest", 3350);
            put("com.j1.pb.model.HYDossier$IllHistoryResponse", 3351);
            put("com.j1.pb.model.HYDossier$RemoveIllHistoryRequest", 3352);
            put("com.j1.pb.model.HYDossier$RemoveIllHistoryResponse", 3353);
            put("com.j1.pb.model.HYDossier$SingleIllDetailRequest", 3354);
            put("com.j1.pb.model.HYDossier$SingleIllDetailResponse", 3355);
            put("com.j1.pb.model.HYDossier$AddIllRequest", 3356);
            put("com.j1.pb.model.HYDossier$AddIllResponse", 3357);
            put("com.j1.pb.model.HYHome$GetHomePageRequest", 3360);
            put("com.j1.pb.model.HYHome$GetHomePageResponse", 3361);
            put("com.j1.pb.model.HYHome$GetSearchedRequest", 3368);
            put("com.j1.pb.model.HYHome$GetSearchedResponse", 3369);
            put("com.j1.pb.model.HYHome$HomeBannerRequest", 3435);
            put("com.j1.pb.model.HYHome$HomeBannerResponse", 3436);
            put("com.j1.pb.model.HYHome$ScanRequest", 3449);
            put("com.j1.pb.model.HYHome$ScanResponse", 3450);
            put("com.j1.pb.model.HYHome$NewsRequest", 3451);
            put("com.j1.pb.model.HYHome$NewsResponse", 3452);
            put("com.j1.pb.model.HYQuestion$AllQuestionRequest", 3370);
            put("com.j1.pb.model.HYQuestion$AllQuestionResponse", 3371);
            put("com.j1.pb.model.HYQuestion$PostQuestionRequest", 3372);
            put("com.j1.pb.model.HYQuestion$PostQuestionResponse", 3373);
            put("com.j1.pb.model.HYQuestion$GetMyQuestionRequest", 3374);
            put("com.j1.pb.model.HYQuestion$GetMyQuestionResponse", 3375);
            put("com.j1.pb.model.HYQuestion$GetQuestionDetailRequest", 3376);
            put("com.j1.pb.model.HYQuestion$GetQuestionDetailResponse", 3377);
            put("com.j1.pb.model.HYQuestion$GetDepartmentRequest", 3378);
            put("com.j1.pb.model.HYQuestion$GetDepartmentResponse", 3379);
            put("com.j1.pb.model.HYQuestion$PostAnswerRequest", 3415);
            put("com.j1.pb.model.HYQuestion$PostAnswerResponse", 3416);
            put("com.j1.pb.model.HYQuestion$MyRepliedQuestionListRequest", 3417);
            put("com.j1.pb.model.HYQuestion$MyRepliedQuestionListResponse", 3418);
            // KeepLiveRequest maps back to 3408, a code listed in IS_DECODE. A code obtained
            // through this lookup can therefore be one for which isDecode returns false.
            put("com.j1.pb.model.HYSystem$KeepLiveRequest", 3408);
            put("com.j1.pb.model.HYSystem$VersionRequest", 3434);
            put("com.j1.pb.model.HYSystem$VerifyRequest", 3409);
            put("com.j1.pb.model.HYSystem$VerifyResponse", 3410);
            put("com.j1.pb.model.HYSystem$deviceTokenRequest", 3419);
            put("com.j1.pb.model.HYSystem$deviceInfoRequest", 3420);
            put("com.j1.pb.model.HYSystem$deviceInfoResponse", 3425);
            // forceOfflineRequest maps to 3421, the second code exempted in IS_DECODE, so it
            // behaves the same way as the KeepLiveRequest entry.
            put("com.j1.pb.model.HYSystem$forceOfflineRequest", 3421);
            put("com.j1.pb.model.HYTrade$AllMyConsultOrdersRequest", 3382);
            put("com.j1.pb.model.HYTrade$AllMyConsultOrdersResponse", 3383);
            put("com.j1.pb.model.HYUser$LoginRequest", 3257);
            put("com.j1.pb.model.HYUser$LoginResponse", 3258);
            put("com.j1.pb.model.HYUser$loginVerifyRequest", 3427);
            put("com.j1.pb.model.HYUser$RegisterRequest", 3390);
            put("com.j1.pb.model.HYUser$RegisterResponse", 3391);
            put("com.j1.pb.model.HYUser$RegisterStop2Request", 3392);
            put("com.j1.pb.model.HYUser$RegisterStop2Response", 3393);
            put("com.j1.pb.model.HYUser$RegisterStop3Request", 3406);
            put("com.j1.pb.model.HYUser$RegisterStop3Response", 3407);
            put("com.j1.pb.model.HYUser$PatientListRequest", 3423);
            put("com.j1.pb.model.HYUser$PatientListResponse", 3424);
            put("com.j1.pb.model.HYUser$UserDetailRequest", 3437);
            put("com.j1.pb.model.HYUser$UserDetailResponse", 3438);
        }
    };

    /**
     * 判断是否需要解密
     */
    public static final boolean isDecode(final Integer code) {
        // The result depends only on whether the code is a key in IS_DECODE. isDecode(3408) and
        // isDecode(3421) find Boolean.TRUE and return false. isDecode(3257) finds nothing and
        // returns true. A null code finds nothing in a HashMap and also returns true, so unknown
        // or missing codes default to requiring decryption.
        return ServiceCodeMapping.IS_DECODE.get(code) == null;
    }

    /**
     * 获取某个pb类对应的code
     */
    public static final Integer getCodeByModel(final String model) {
        // The match is exact and case-sensitive on the full binary name.
        // "com.j1.pb.model.HYUser$LoginRequest" gives 3257, while the dotted form
        // "com.j1.pb.model.HYUser.LoginRequest" gives null. The return type is Integer, so
        // assigning a miss to an int unboxes null and throws NullPointerException.
        return ServiceCodeMapping.MODEL_TO_CODE.get(model);
    }

    /**
     * 获取某个code值对应的pb类
     */
    public static final String getModelByCode(final Integer code) {
        // Integer keys compare by value, so an autoboxed int argument matches the stored entry.
        // getModelByCode(3391) returns "com.j1.pb.model.HYUser$RegisterResponse", while an
        // unlisted code such as 3394, or null, returns null.
        return ServiceCodeMapping.CODE_TO_MODEL.get(code);
    }

}
