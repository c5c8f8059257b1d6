/*
 * Player gender with the numeric codes the API uses: UNKNOWN is 0, MALE 1, FEMALE 2.
 */
package com.my.mcgc;

@SuppressWarnings("unused")
public enum MCGCPlayerGender
{
    /**
     * Unknown gender.
     */
    UNKNOWN
        {
            int toInt() { return 0; }
        },
    /**
     * Male gender.
     */
    MALE
        {
            int toInt() { return 1; }
        },
    /**
     * Female gender.
     */
    FEMALE
        {
            int toInt() { return 2; }
        },
    ;

    abstract int toInt();

    /**
     * Inverse of toInt; any code outside 0 to 2, such as 3 or -1, maps to UNKNOWN.
     */
    static MCGCPlayerGender fromInt(int i)
    {
        switch (i) {
            case 0:
                return UNKNOWN;

            case 1:
                return MALE;

            case 2:
                return FEMALE;

            default:
                return UNKNOWN;
        }
    }
}
