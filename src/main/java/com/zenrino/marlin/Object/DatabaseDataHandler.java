package com.zenrino.marlin.Object;

import java.util.ArrayList;
import java.util.Collections;

public class DatabaseDataHandler {

    private String mData;
    private ArrayList<String> mArrayList;

    /**
     * Used as a regex by split; it has no metacharacters, so it matches literally. Items that
     * contain it come back as several items.
     */
    private static String strSeparator = "_;_";

    public DatabaseDataHandler(String data) {
        mData = data;
        mArrayList = convertStringToArray(mData);
    }

    public DatabaseDataHandler(ArrayList<String> list) {
        mArrayList = list;
        mData = convertArrayToString(mArrayList);
    }


    private static String convertArrayToString(ArrayList<String> array){
        StringBuilder str = new StringBuilder();
        for (int i = 0; i < array.size(); i++) {
            str.append(array.get(i));
            // Do not append the separator after the last element
            if (i < array.size() - 1) {
                str.append(strSeparator);
            }
        }
        return str.toString();
    }

    private static ArrayList<String> convertStringToArray(String str){

        // Split would turn "" into one empty item. A list holding a single empty string also joins
        // to "", so it reads back as empty.
        if(str.isEmpty()){
            return new ArrayList<>();
        }

        String[] arr = str.split(strSeparator, -1);
        ArrayList<String> array = new ArrayList<>();

        // Add each element of array to arrayList
        Collections.addAll(array, arr);

        return array;
    }


    public ArrayList<String> getArrayList() {
        return mArrayList;
    }

    public String getString() {
        return mData;
    }

}
