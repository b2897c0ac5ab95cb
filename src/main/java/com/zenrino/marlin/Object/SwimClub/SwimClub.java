/*
 * Represents a user's membership in one supported club, with a role, a coach code and
 * club-specific details, and converts it to and from a flat JSON string. toJSONString writes the
 * fixed keys and every info entry side by side. initFromJSONString reads them back, using the
 * SupportedSwimClub catalog to decide which detail keys are required. Both methods catch every
 * exception and return null. coach is set separately and is not written to the JSON.
 */
package com.zenrino.marlin.Object.SwimClub;

import android.util.Log;

import com.zenrino.marlin.Object.CustomTypes.ArrayListEX;
import com.zenrino.marlin.Object.CustomTypes.SwimClubInfoField;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SwimClub
{
    private static final String TAG = "SwimClub";

    String id;
    /**
     * role is a plain String. Nothing in this class checks it against the Role enum.
     */
    String role;
    String coachCode;
    Map<String, String> info;
    Coach coach;

    public SwimClub(String id, String role, String coachcode, Map<String, String> info)
    {
        this.id = id;
        this.role = role;
        this.info = info;
        this.coachCode = coachcode;
    }

    public String toJSONString()
    {
        try
        {
            JSONObject jsonob = new JSONObject("{}");
            jsonob.put("id", id);
            jsonob.put("role", role);
            jsonob.put("coach_code", coachCode);

            // Info entries become top-level keys beside id, role and coach_code, so an info key
            // with one of those names overwrites it. A null info map throws here and ends in the
            // catch, returning null.
            for (Map.Entry<String, String> entry : this.info.entrySet())
            {
                jsonob.put(entry.getKey(), entry.getValue());
            }

            return jsonob.toString();
        }
        catch (Exception e)
        {
            Log.e(TAG, e.getLocalizedMessage());
            return null;
        }
    }

    public static SwimClub initFromJSONString(String jsonstr)
    {
        try
        {
            JSONObject jsonob = new JSONObject(jsonstr);

            // org.json's getString throws on a missing key, so an absent id, role or coach_code
            // goes to the catch and gives null.
            String id = jsonob.getString("id");
            String role = jsonob.getString("role");
            String coachcode = jsonob.getString("coach_code");

            if (id == null || role == null || coachcode == null)
                return null;

            Map<String, String> info = new HashMap<>();

            // Looks up the catalog club whose id equals the stored id. An id not in
            // SupportedSwimClub.list returns null.
            SupportedSwimClub sc = SupportedSwimClub.list.itemWhere(new ArrayListEX.WherePredicate<SupportedSwimClub>() {
                @Override
                public boolean match(SupportedSwimClub element) {
                    return element.id.equals(id);
                }
            });

            if (sc == null) return null;

            // Only the club's declared fields are read, and each one is required. For example,
            // with id zenrino the JSON must also hold full_name and mobile, which fill info, while
            // any other keys are ignored.
            for (SwimClubInfoField field : sc.getInfoFields())
            {
                String val = jsonob.getString(field.getIdentifier());
                if (val == null)
                    return null;
                else
                    info.put(field.getIdentifier(), val);
            }

            return new SwimClub(id, role, coachcode, info);
        }
        catch (Exception e)
        {
            Log.e(TAG, e.getLocalizedMessage());
            return null;
        }
    }

    public String getCoachCode() {
        return coachCode;
    }

    public void setCoachCode(String coachCode) {
        this.coachCode = coachCode;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public Map<String, String> getInfo() {
        return info;
    }

    public void setInfo(Map<String, String> info) {
        this.info = info;
    }

    public Coach getCoach() {
        return coach;
    }

    public void setCoach(Coach coach) {
        this.coach = coach;
    }

    public enum Role
    {
        coach("coach"),
        student("student"),
        superuser("superuser");

        /**
         * Holds the lower-case text for each constant, which stringValue returns.
         */
        private final String strval;
        Role(String sval)
        {
            strval = sval;
        }

        public String stringValue()
        {
            return strval;
        }
    }
}
