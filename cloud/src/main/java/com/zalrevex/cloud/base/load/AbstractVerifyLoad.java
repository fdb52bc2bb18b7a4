/*
 * Checks request signatures for four kinds of request, and each one follows the same path. A
 * subclass hook looks up the merchant's secret key from the request fields, then Md5VerifyUtil
 * compares the supplied sign against that key. The int result gives the outcome: 0 for a match, -1
 * for a null argument, -2 when the hook returns no key, and -10 for a sign mismatch. Each failure
 * is logged with some of the request values.
 */
package com.zalrevex.cloud.base.load;

import com.zalrevex.cloud.util.Md5VerifyUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractVerifyLoad {

    private Logger logger = LoggerFactory.getLogger(AbstractVerifyLoad.class);

    /**
     * Each get hook returns the merchant's secret key, or null, which the matching verify method
     * reports as an unknown merchant with -2.
     */
    public abstract String getVerifyToken(String merchantCode, String tokenId, String sign);

    public abstract String getVerifyOrder(String merchantCode, String serviceName, String timeStamp, String sign);

    public abstract String getVerifyFpData(String merchantCode, String tokenId,
                                           String df, String localIp,
                                           String referrer, String debugInfo,
                                           String sign);

    public abstract String getVerifyFwSms(String merchantCode, String phone, String token, String time, String sign);

    /**
     *
     * @param merchantCode
     * @param tokenId
     * @param sign
     * @return 0:验证成功 !0验证失败
     */
    public int verifyToken(String merchantCode, String tokenId, String sign) {

        // All three arguments are checked before the hook runs, so the subclass never receives a
        // null here; any single null returns -1.
        if ((merchantCode == null) || (tokenId == null) || (sign == null)) {
            logger.error("verifyToken() ret=-1(param is null) merchantCode=" + merchantCode
                + ",tokenId=" + tokenId
                + ",sign=" + sign);
            return -1;
        }

        String secKey = getVerifyToken(merchantCode, tokenId, sign);
        if (secKey == null) {
            logger.error("verifyToken() ret=-2(merchant not exist) merchantCode=" + merchantCode);
            return -2;
        }

        // A known merchant with a wrong sign gives -10, which keeps it apart from the -2 of an
        // unknown merchant.
        boolean vRet = Md5VerifyUtil.verifyToken(merchantCode, tokenId, sign, secKey);
        if (vRet) {
            return 0;
        } else {
            logger.error("verifyToken() ret=-10(sign err) "
                + " merchantCode=" + merchantCode
                + ",tokenId=" + tokenId
                + ",sign=" + sign);

            return -10;
        }
    }

    /**
     *
     * @param merchantCode
     * @param serviceName
     * @param timeStamp
     * @param sign
     * @return 0:验证成功 !0验证失败
     */
    public int verifyOrder(String merchantCode, String serviceName, String timeStamp, String sign) {

        // The same -1 rule applies to four arguments. timeStamp is passed on as given, with no
        // range check in this method.
        if ((merchantCode == null) || (serviceName == null) || (timeStamp == null) || (sign == null)) {
            logger.error("verifyOrder() ret=-1(param is null) merchantCode=" + merchantCode
                + ",serviceName=" + serviceName
                + ",timeStamp=" + timeStamp
                + ",sign=" + sign);
            return -1;
        }

        String secKey = getVerifyOrder(merchantCode, serviceName, timeStamp, sign);
        if (secKey == null) {
            logger.error("verifyOrder() ret=-2(merchant not exist) merchantCode=" + merchantCode);
            return -2;
        }

        boolean vRet = Md5VerifyUtil.verifyOrder(merchantCode, serviceName, timeStamp, sign, secKey);
        if (vRet) {
            return 0;
        } else {
            logger.error("verifyOrder() ret=-10(sign err) "
                + " merchantCode=" + merchantCode
                + ",sign=" + sign);

            return -10;
        }
    }

    /**
     * @return 0:验证成功 !0验证失败
     */
    public int verifyFpData(String merchantCode, String tokenId,
                            String df, String localIp,
                            String referrer, String debugInfo,
                            String sign) {

        // Unlike verifyToken and verifyOrder, this method runs no null check first, so nulls reach
        // the hook and Md5VerifyUtil and -1 is never returned.
        String secKey = getVerifyFpData(merchantCode, tokenId, df, localIp, referrer, debugInfo, sign);
        if (secKey == null) {
            logger.error("verifyFpData() ret=-2(merchant not exist) merchantCode=" + merchantCode);
            return -2;
        }

        boolean vRet = Md5VerifyUtil.verifyFpData(merchantCode, tokenId, df, localIp, referrer, debugInfo, sign, secKey);
        if (vRet) {
            return 0;
        } else {
            logger.error("verifyFpData() ret=-10(sign err) "
                + " merchantCode=" + merchantCode
                + ",tokenId=" + tokenId
                + ",sign=" + sign);
            return -10;
        }
    }

    /**
     * @param merchantCode
     * @param phone
     * @param token
     * @param time
     * @param sign
     * @return 0:验证成功 !0验证失败
     */
    public int verifyFwSms(String merchantCode, String phone, String token, String time, String sign) {
        // As in verifyFpData, there is no null check, so the results are 0, -2 or -10 unless a
        // callee throws.
        String secKey = getVerifyFwSms(merchantCode, phone, token, time, sign);
        if (secKey == null) {
            logger.error("verifyFwSms() ret=-2(merchant not exist) merchantCode=" + merchantCode);
            return -2;
        }

        boolean vRet = Md5VerifyUtil.verifyFwSms(merchantCode, phone, token, time, sign, secKey);
        if (vRet) {
            return 0;
        } else {
            logger.error("verifyFwSms() ret=-10(sign err) "
                + " merchantCode=" + merchantCode
                + ",token=" + token
                + ",sign=" + sign);

            return -10;
        }
    }
}
