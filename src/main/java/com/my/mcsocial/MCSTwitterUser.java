/*
 * Converts a twitter4j user into an MCSUser with social id 2, keeping screen name, display name,
 * location and avatar. The profile image URL is split into path, base name and extension with the
 * size suffixes removed, so getAvatarUrl can rebuild the variant that best fits a requested width.
 */
package com.my.mcsocial;

import twitter4j.User;

class MCSTwitterUser extends MCSUser {

    private String mAvatarName;
    private String mAvatarExtension;
    private String mAvatarPath;

    private MCSTwitterUser() {
        super(2);
    }

    @Override
    public String getAvatarUrl(int width, int height) {
        String prefix;
        // The height argument is ignored; for example a width of 40 picks "_normal" and a width of
        // 100 picks the unsuffixed image.
        if (width <= 24) {
            prefix = "_mini";
        }
        else {
            if (width <= 48) {
                prefix = "_normal";
            }
            else {
                if (width <= 73) {
                    prefix = "_bigger";
                }
                else {
                    prefix = "";
                }
            }
        }
        // Without a picture the user has no avatar URL, as in MCSUser.
        if (mAvatarName == null) return super.getAvatarUrl(width, height);
        return mAvatarPath + mAvatarName + prefix + "." + mAvatarExtension;
    }

    private void extractAvatar(String url) {
        final String bigger = "_bigger";
        final String normal = "_normal";
        final String mini = "_mini";
        if (url != null && url.length() != 0) {
            // Splits ".../abc_normal.png" into path ".../", name "abc_normal" and extension "png";
            // a null or empty URL leaves every avatar field null.
            int separator = url.lastIndexOf('/');
            mAvatarPath = url.substring(0, separator + 1);
            String fullName = url.substring(separator + 1);
            separator = fullName.lastIndexOf('.');
            if (separator < 0) {
                mAvatarName = fullName;
                mAvatarExtension = "";
            }
            else {
                mAvatarName = fullName.substring(0, separator);
                mAvatarExtension = fullName.substring(separator + 1);
            }
            // Every occurrence of the three size suffixes is removed, so "abc_normal" becomes
            // "abc".
            mAvatarName = mAvatarName.replace(normal, "");
            mAvatarName = mAvatarName.replace(bigger, "");
            mAvatarName = mAvatarName.replace(mini, "");
        }
    }

    static MCSTwitterUser fromTwitterUser(User twitterUser) {
        MCSTwitterUser user = new MCSTwitterUser();
        user.setId(String.valueOf(twitterUser.getId()));
        // The screen name becomes the nick and the display name becomes the full name; first, last
        // and middle names stay empty.
        user.setName(twitterUser.getScreenName(), twitterUser.getName(), "", "", "");
        user.setLocation(twitterUser.getLocation());
        user.extractAvatar(twitterUser.getOriginalProfileImageURL());
        return user;
    }
}
