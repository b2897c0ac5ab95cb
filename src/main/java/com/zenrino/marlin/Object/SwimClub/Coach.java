/*
 * Holds one coach record read from a MarlinCoachTable database item. initFromDDB builds it and
 * rejects incomplete items, and getDDBKeyObject turns it back into an item carrying only the
 * identifying IDs.
 */
package com.zenrino.marlin.Object.SwimClub;

import com.zenrino.platysensaws.nosql.MarlinCoachTable;

import java.util.ArrayList;

public class Coach
{
    String coachID;
    String swimClubID;
    String coachName;
    String coachUserID;
    ArrayList<String> supervisorID;

    /**
     * Returns null rather than a partial Coach when the club ID, coach ID, name or user ID is
     * null. The supervisor list is optional.
     */
    public static Coach initFromDDB(MarlinCoachTable ddbCoach)
    {
        Coach newCoach = new Coach();

        if (ddbCoach.getSwimClubID() == null || ddbCoach.getCoachID() == null || ddbCoach.getCoachName() == null || ddbCoach.getCoachUserID() == null)
            return null;

        newCoach.swimClubID = ddbCoach.getSwimClubID();
        newCoach.coachID = ddbCoach.getCoachID();
        newCoach.coachName = ddbCoach.getCoachName();
        newCoach.coachUserID = ddbCoach.getCoachUserID();

        // A missing supervisor list becomes an empty ArrayList, so a Coach from this method starts
        // with a non-null supervisorID. A present list is copied, so later changes to the item's
        // list don't reach this Coach.
        if (ddbCoach.getSupervisorID() != null)
            newCoach.supervisorID = new ArrayList<>(ddbCoach.getSupervisorID());
        else
            newCoach.supervisorID = new ArrayList<>();

        return newCoach;
    }

    /**
     * Only swimClubID and coachID are set, the pair that identifies the coach. Name, user ID and
     * supervisors stay off this item.
     */
    public MarlinCoachTable getDDBKeyObject()
    {
        MarlinCoachTable ddbCoach = new MarlinCoachTable();
        ddbCoach.setSwimClubID(swimClubID);
        ddbCoach.setCoachID(coachID);

        return ddbCoach;
    }

    public String getSwimClubID()
    {
        return swimClubID;
    }

    public void setSwimClubID(String swimClubID)
    {
        this.swimClubID = swimClubID;
    }

    public String getCoachID()
    {
        return coachID;
    }

    public void setCoachID(String coachID)
    {
        this.coachID = coachID;
    }

    public String getCoachName()
    {
        return coachName;
    }

    public void setCoachName(String coachName)
    {
        this.coachName = coachName;
    }

    public String getCoachUserID()
    {
        return coachUserID;
    }

    public void setCoachUserID(String coachUserID)
    {
        this.coachUserID = coachUserID;
    }

    public ArrayList<String> getSupervisorID()
    {
        return supervisorID;
    }

    public void setSupervisorID(ArrayList<String> supervisorID)
    {
        this.supervisorID = supervisorID;
    }
}
