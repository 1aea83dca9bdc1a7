/*
 * Orders strings ascending by String.compareTo, comparing UTF-16 code units one by one.
 */
package com.velnovan.smartfront.pay.utils;

import java.util.Comparator;

class DictionaryCompare implements Comparator<String> {

    @Override
    public int compare(String o1, String o2) {
        return o1.compareTo(o2); //比较编码，排序按字典项的键值排序：
    }


}
