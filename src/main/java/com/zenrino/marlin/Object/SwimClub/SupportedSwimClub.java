/*
 * Fixed catalog of the clubs the app supports, each with an id, a display name and the details a
 * member must enter. The field definitions are built first, then the club constants, then list,
 * which SwimClub.initFromJSONString searches by id to learn which detail keys to read.
 */
package com.zenrino.marlin.Object.SwimClub;

import android.text.InputType;

import com.zenrino.marlin.Object.CustomTypes.ArrayListEX;
import com.zenrino.marlin.Object.CustomTypes.SwimClubInfoField;

import java.util.ArrayList;
import java.util.Arrays;

public class SupportedSwimClub
{
    String id;
    String displayName;
    ArrayList<SwimClubInfoField> infoFields;

    //member fields
    static final SwimClubInfoField full_name = new SwimClubInfoField("full_name", "Full Name", "Please enter your registered name in the club:", null, InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
    /**
     * Each field gets an identifier, a label, a prompt, null in the fourth slot and an Android
     * InputType. The identifier is the JSON key that SwimClub reads.
     */
    static final SwimClubInfoField mobile = new SwimClubInfoField("mobile", "Mobile Phone Number", "Please enter your registered mobile phone number in the club:", null, InputType.TYPE_CLASS_PHONE);

    /**
     * Java runs static initializers in textual order, so full_name and mobile must stay above the
     * clubs that use them. If they were moved below, those clubs would capture null entries.
     */
    public static final SupportedSwimClub testclub = new SupportedSwimClub("testclub", "Test Club", new ArrayList<>(Arrays.asList(new SwimClubInfoField("field1", "Field 1"), new SwimClubInfoField("field2", "Field 2"))));
    /**
     * zenrino and stanford share the same two field objects, so a change to either object shows in
     * both clubs.
     */
    public static final SupportedSwimClub zenrino = new SupportedSwimClub("zenrino", "Acme Corp", new ArrayList<>(Arrays.asList(full_name, mobile)));
    public static final SupportedSwimClub stanford = new SupportedSwimClub("stanford", "Sample Aquatics Academy", new ArrayList<>(Arrays.asList(full_name, mobile)));

    public static final ArrayListEX<SupportedSwimClub> list = new ArrayListEX<SupportedSwimClub>(Arrays.asList(
            testclub,
            zenrino,
            stanford
    ));

    //constructor
    public SupportedSwimClub(String id, String displayName, ArrayList<SwimClubInfoField> infoFields)
    {
        this.id = id;
        this.displayName = displayName;
        // The list is stored by reference, and getInfoFields hands out that same list.
        this.infoFields = infoFields;
    }

    //getter/setters
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public ArrayList<SwimClubInfoField> getInfoFields() {
        return infoFields;
    }

    public void setInfoFields(ArrayList<SwimClubInfoField> infoFields) {
        this.infoFields = infoFields;
    }
}
