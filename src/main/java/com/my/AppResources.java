/*
 * Looks up Android resource identifiers by type and name through a shared static Context, which
 * callers must assign before any lookup. getIds first resolves an array resource with getId, then
 * copies the resource ID of each readable entry into a plain int array.
 */
package com.my;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

import java.util.ArrayList;
import java.util.List;

public class AppResources {

    public static Context context;

    public static int getId(String type, String name){
        if (context == null)
            return 0;

        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int[] getIds(String type, String name){
        int nId = getId(type, name);
        TypedArray array = context.getResources().obtainTypedArray(nId);

        List<Integer> resList = new ArrayList<Integer>();

        for(int i = 0; i < array.length(); i++) {
            TypedValue value = new TypedValue();
            // Entries with no readable value are skipped, so the result can be shorter than the
            // array resource.
            if (array.getValue(i, value)) {
                resList.add(value.resourceId);
            }
        }
        // The TypedArray must not be used after recycle, so this happens only once every entry has
        // been copied into the list.
        array.recycle();
        int[] resIds = new int[resList.size()];
        for(int i = 0, size = resIds.length; i < size; i++)
            resIds[i] = resList.get(i);

        return resIds;
    }
}
