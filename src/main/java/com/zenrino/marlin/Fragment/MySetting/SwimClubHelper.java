/*
 * Writes the shared mySwimClubList for one user to DynamoDB and keeps each coach's student list in
 * step with it. saveToCloudSync loads the user row, stores the clubs as JSON strings and per-club
 * coach sets, and saves the row. It then removes the user from coaches that were dropped and adds
 * the user to each listed coach, using the two helper methods. All methods do blocking network
 * calls, so callers run them off the main thread.
 */
package com.zenrino.marlin.Fragment.MySetting;

import android.util.Log;

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapper;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.ConditionalCheckFailedException;
import com.amazonaws.services.dynamodbv2.model.UpdateItemRequest;
import com.zenrino.marlin.Object.CustomTypes.ArrayListEX;
import com.zenrino.marlin.Object.SwimClub.SwimClub;
import com.zenrino.platysensaws.mobile.AWSMobileClient;
import com.zenrino.platysensaws.nosql.MarlinUserTable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SwimClubHelper {

    private static final String TAG = SwimClub.class.getSimpleName();

    /**
     * In-memory club list shared with SwimClubAddFragment, which changes it before calling
     * saveToCloudSync.
     */
    static ArrayListEX<SwimClub> mySwimClubList = new ArrayListEX<>();

    static boolean saveToCloudSync(String userEmail, Map<String, ArrayList<String>> updateCoachListMap){
        DynamoDBMapper mapper = AWSMobileClient.defaultMobileClient().getDynamoDBMapper();
        MarlinUserTable table = new MarlinUserTable();
        table.setUserID(userEmail);
        MarlinUserTable loadedTable = null;
        try {
            loadedTable = mapper.load(table);
        } catch (Exception err) {
            Log.e(TAG, err.toString());
        }
        if (loadedTable == null){
            Log.e(TAG, "load user mapper error");
            return false;
        }
        // An empty list is stored as null instead of an empty collection.
        loadedTable.setSwimClubs(mySwimClubList.size() == 0? null:mySwimClubList.map(new ArrayListEX.MapPredicate<SwimClub, String>() {
            @Override
            public String transform(SwimClub element) {
                return element.toJSONString();
            }
        }));
        // For each club, the old coaches minus the new ones are collected for deletion. Example:
        // stored {a, b} and update [b, c] give delete {a}, and the stored set becomes {b, c}. A
        // null update list removes the club's entry and marks all of its old coaches for deletion.
        Map<String, Set<String>> coachesToDeleteMap = new HashMap<>();
        for (Map.Entry<String, ArrayList<String>> swimClubCoaches : updateCoachListMap.entrySet()){
            String swimClubID = swimClubCoaches.getKey();
            ArrayList<String> updateCoaches = swimClubCoaches.getValue();
            Set<String> coachesToDelete = new HashSet<>();
            if (loadedTable.getCoachList() != null){
                if (loadedTable.getCoachList().get(swimClubID) != null){
                    coachesToDelete = loadedTable.getCoachList().get(swimClubID);
                }
            }

            if (updateCoaches != null){
                coachesToDelete.removeAll(updateCoaches);
                if (loadedTable.getCoachList() == null){
                    loadedTable.setCoachList(new HashMap<String, Set<String>>());
                }
                loadedTable.getCoachList().put(swimClubID, new HashSet<>(updateCoaches));
            }else{
                if (loadedTable.getCoachList() != null){
                    loadedTable.getCoachList().remove(swimClubID);
                }
            }

            coachesToDeleteMap.put(swimClubID, coachesToDelete);
        }

        // An empty coach map is stored as null, so the attribute is not written empty.
        if (loadedTable.getCoachList() != null && loadedTable.getCoachList().size() == 0){
            loadedTable.setCoachList(null);
        }
        // The user row must save before any coach row is touched; if the save fails, no coach is
        // changed and false is returned.
        try{
            mapper.save(loadedTable);
        }catch (Exception err){
            Log.e(TAG, "save to db mapper error");
            Log.e(TAG, err.getLocalizedMessage());
            return false;
        }

        // Deletions and insertions only log their failures, so they never change the true result.
        for (Map.Entry<String, Set<String>> clubCoachesToDelete : coachesToDeleteMap.entrySet()){
            for (String coachToDelete: clubCoachesToDelete.getValue()) {
                deleteFromStudentListSync(clubCoachesToDelete.getKey(), coachToDelete, userEmail);
            }
        }

        for (Map.Entry<String, ArrayList<String>> swimClubCoaches : updateCoachListMap.entrySet()){
            String swimClubID = swimClubCoaches.getKey();
            ArrayList<String> coaches = swimClubCoaches.getValue();
            if (coaches != null){
                for (String coach: coaches) {
                    insertToStuentListSync(swimClubID, coach, userEmail);
                }
            }
        }
        return true;
    }

    /**
     * Adds the student to a coach's StudentList under optimistic locking on StudentListVersion.
     */
    static void insertToStuentListSync(final String swimClubID, final String coachID, final String studentID){
        // get coach entry
        DynamoDBMapper mapper = AWSMobileClient.defaultMobileClient().getDynamoDBMapper();
        MarlinUserTable table = new MarlinUserTable();
        table.setUserID(coachID);
        MarlinUserTable loaded = null;
        try {
            loaded = mapper.load(table);
        } catch (Exception err) {
            Log.e(TAG, err.toString());
        }
        final MarlinUserTable loadedTable = loaded;
        if (loadedTable == null){
            Log.e(TAG, "get coach mapper error");
            return;
        }

        // make or update student list
        if (loadedTable.getStudentList() != null){
            if (loadedTable.getStudentList().get(swimClubID) == null){
                loadedTable.getStudentList().put(swimClubID, new HashSet<String>());
            }

            // If the student is already listed there is nothing to write; this check also ends the
            // follow-up pass started after a successful update.
            if (loadedTable.getStudentList().get(swimClubID).contains(studentID)){
                Log.d(TAG, "updateStudentList test already existed, no update needed");
                return;
            }
            loadedTable.getStudentList().get(swimClubID).add(studentID);
        }else {
            Map<String, Set<String>> studentListMap = new HashMap<>();
            Set<String> studentSet = new HashSet<>();
            studentSet.add(studentID);
            studentListMap.put(swimClubID, studentSet);
            loadedTable.setStudentList(studentListMap);
        }

        // A missing version counts as 0.
        int stuentListVersion = 0;
        if (loadedTable.getStudentListVersion() != null){
            stuentListVersion = loadedTable.getStudentListVersion();
        }

        // update to DDB
        UpdateItemRequest request = new UpdateItemRequest();
        request.setTableName("MARLIN_USERTABLE");
        request.addKeyEntry("UserID", new AttributeValue().withS(coachID));
        request.setUpdateExpression("SET StudentList = :set, StudentListVersion = :nv");
        // The write succeeds only if the version is unchanged since the load, or was never set.
        // Example: loaded version 4 gives :cv 4 and :nv 5; if another writer raised it to 5 first,
        // the condition fails and the method reloads and tries again.
        request.setConditionExpression("attribute_not_exists(StudentListVersion) OR StudentListVersion = :cv");

        Map<String, AttributeValue> values = new HashMap<>();
        Map<String, AttributeValue> v = new HashMap<>();
        // Writes the whole student map, with each club stored as a string set.
        for (Map.Entry<String, Set<String>> kv: loadedTable.getStudentList().entrySet()) {
            v.put(kv.getKey(), new AttributeValue().withSS(kv.getValue()));
        }

        values.put(":set", new AttributeValue().withM(v));
        values.put(":cv", new AttributeValue().withN(String.valueOf(stuentListVersion)));
        values.put(":nv", new AttributeValue().withN(String.valueOf(stuentListVersion+1)));
        request.setExpressionAttributeValues(values);
        try {
            AWSMobileClient.defaultMobileClient().getDynamoDBClient().updateItem(request);
            // After a successful write, a new thread waits one second and reruns the method, which
            // reloads the row and returns once the student is found.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try{
                        Thread.sleep(1000);
                    }catch (Exception err){
                        Log.e(TAG, err.getLocalizedMessage());
                    }
                    insertToStuentListSync(swimClubID, coachID, studentID);
                }
            }).start();
        }catch (ConditionalCheckFailedException e) {
            Log.e(TAG, "updateStudentList version conflict");
            // A version conflict is retried at once with a fresh load, with no retry limit.
            insertToStuentListSync(swimClubID, coachID, studentID);
        }catch (Exception e) {
            Log.e(TAG, "updateStudentList error");
            Log.e(TAG, e.getLocalizedMessage());
        }
    }

    /**
     * Removes the student from the coach's string set at StudentList.<club ID>, using #cid so that
     * the club ID can serve as the map key name. The condition requires the student to be present;
     * otherwise the update throws, and the error is only logged.
     */
    static void deleteFromStudentListSync(String swimClubID, String coachID, String studentID){
        UpdateItemRequest request = new UpdateItemRequest();
        request.setTableName("MARLIN_USERTABLE");
        request.addKeyEntry("UserID", new AttributeValue().withS(coachID));
        request.setUpdateExpression("DELETE StudentList.#cid :sids");
        request.setConditionExpression("attribute_exists(StudentList) AND contains(StudentList.#cid, :sid)");

        Map<String, AttributeValue> values = new HashMap<>();
        values.put(":sids", new AttributeValue().withSS(Arrays.asList(studentID)));
        values.put(":sid", new AttributeValue().withS(studentID));
        request.setExpressionAttributeValues(values);

        Map<String, String> attrsName = new HashMap<>();
        attrsName.put("#cid", swimClubID);
        request.setExpressionAttributeNames(attrsName);

        try{
            AWSMobileClient.defaultMobileClient().getDynamoDBClient().updateItem(request);
            Log.d(TAG, "delete from coach's student list success");
        }catch (Exception err){
            Log.e(TAG, "delete from coach's student list error");
            Log.e(TAG, err.getLocalizedMessage());
        }
    }
}
