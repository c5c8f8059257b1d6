/*
 * Carries social network sign-in credentials and copies them into a request as parameters. Which
 * extra fields are sent depends on the chosen network.
 */
package com.my.mcgc;

public class MCGCAuthParams {

    public MCGCSocial social;

    public String socialToken;

    /**
     * This field is a secret token for Twitter auth type
     */
    public String socialSecret;

    /**
     * For Twitter, Mail.ru, MyCom and ICQ it is an optional application id.
     */
    public String socialAppId;

    /**
     * This field is used only for Odnoklassniki social network
     */
    public String socialPublicKey;

    /**
     * Each listed network sends "social" and "social_token". Twitter adds "social_secret".
     * Mail.ru, Twitter, MyCom and ICQ add "social_app_id" only when socialAppId is non-empty.
     * Odnoklassniki always fills "social_app_id". A network not listed adds nothing. social must
     * be non-null, since a switch on a null enum throws NullPointerException.
     */
    void putIntoRequest(MCGCRequest request) {
        switch (social) {
            case VKONTAKTE:
                request.putParam("social", social.getSocialName());
                request.putParam("social_token", socialToken);
                break;

            case ODNOKLASSNIKI:
                request.putParam("social", social.getSocialName());
                request.putParam("social_token", socialToken);
                // Here "social_app_id" carries socialPublicKey, not socialAppId.
                request.putParam("social_app_id", socialPublicKey);
                break;

            case FACEBOOK:
                request.putParam("social", social.getSocialName());
                request.putParam("social_token", socialToken);
                break;

            case MAILRU:
                request.putParam("social", social.getSocialName());
                request.putParam("social_token", socialToken);
                if (socialAppId != null && socialAppId.length() > 0)
                    request.putParam("social_app_id", socialAppId);
                break;

            case GOOGLE_PLUS:
                request.putParam("social", social.getSocialName());
                request.putParam("social_token", socialToken);
                break;

            case GOOGLE_GAMES:
                request.putParam("social", social.getSocialName());
                request.putParam("social_token", socialToken);
                break;

            case TWITTER:
                request.putParam("social", social.getSocialName());
                request.putParam("social_token", socialToken);
                // Sent without the non-empty check that the app id gets.
                request.putParam("social_secret", socialSecret);
                if (socialAppId != null && socialAppId.length() > 0)
                    request.putParam("social_app_id", socialAppId);
                break;

            case MY_COM:
                request.putParam("social", social.getSocialName());
                request.putParam("social_token", socialToken);
                if (socialAppId != null && socialAppId.length() > 0)
                    request.putParam("social_app_id", socialAppId);
                break;

            case ICQ:
                request.putParam("social", social.getSocialName());
                request.putParam("social_token", socialToken);
                if (socialAppId != null && socialAppId.length() > 0)
                    request.putParam("social_app_id", socialAppId);
                break;

            default:
                break;
        }
    }
}
