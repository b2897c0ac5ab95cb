/*
 * Keeps the signed-in user's programs in memory, copies edits to a DynamoDB table through
 * AWSDynamoDBOperation, and tells registered ProgramsUpdateListeners when the list changes.
 * mPrograms is the master list, and poolPrograms and openPrograms are rebuilt from it by type. A
 * refresh starts with requestProgramUpdate, which launches ProgramCloneService. The refresh
 * finishes when setProgramsUpdate or setProgramsUpdateError is called, and both clear the
 * isDownloading flag. To edit, first set mEditProgram through createNewProgram or setEditProgram,
 * and optionally mEditSet. Then call saveNewProgram or saveEditProgram, which upload the row,
 * re-sort and regroup the lists, notify listeners and record the last edit time that
 * fetchLatestProgram filters on.
 */
package com.zenrino.marlin.Activity.Controller;

import android.content.Context;
import android.content.Intent;
import android.os.Messenger;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import androidx.collection.ArraySet;

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapper;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBQueryExpression;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.Condition;
import com.zenrino.marlin.Activity.MainActivity;
import com.zenrino.marlin.ExtSportsApp.TrainingPeaksUploader;
import com.zenrino.marlin.ExtSportsApp.UploaderListener;
import com.zenrino.marlin.Object.Programs.Program;
import com.zenrino.marlin.Object.Programs.Set;
import com.zenrino.marlin.Object.Settings.UserSetting;
import com.zenrino.marlin.Service.ProgramCloneService;
import com.zenrino.platysensaws.AWSDynamoDBOperation;
import com.zenrino.platysensaws.mobile.AWSMobileClient;
import com.zenrino.platysensaws.nosql.MarlinProgramTable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProgramController implements Parcelable{
    public static final int MAX_STEP_NUM = 10;
    public static final int MAX_SET_NUM = 20;

    private Context mContext;
    /**
     * Master list, sorted by ProgramComparator on every setProgramsUpdate; the getters hand out
     * these live lists, not copies.
     */
    private ArrayList<Program> mPrograms;
    private ArrayList<Program> poolPrograms;
    private ArrayList<Program> openPrograms;

    /**
     * Reset to this same default Program (id 0, lastEditTime -1) by removeSelectProgram rather
     * than to null.
     */
    private Program mSelectProgram = null;
    private Program mEditProgram = null;
    private Set mEditSet = null;

    private UserSetting mUserSetting = null;

    private ArraySet<ProgramsUpdateListener> mProgramsUpdateListeners = new ArraySet<>();

    //Marlin pool mode data
    private int marlin_pool_length_idx = 0;
    /**
     * Written only when fetchLatestProgram finds a match, so a search that finds nothing keeps the
     * previous value.
     */
    private Program cacheLatestProgram = null;

    /**
     * Set true by requestProgramUpdate and cleared only by setProgramsUpdate or
     * setProgramsUpdateError; while it is true, further update requests return at once.
     */
    private boolean isDownloading = false;
    public ProgramController(Context context){
        mContext = context;
        mPrograms = new ArrayList<>();
        poolPrograms = new ArrayList<>();
        openPrograms = new ArrayList<>();
        mUserSetting = new UserSetting(context);
        mSelectProgram = new Program(0, mUserSetting.getCacheUserEmail(), -1, false);
    }

    /**
     * Restores only the program list that writeToParcel wrote and rebuilds the type sublists from
     * it; context, user setting, selection and edit state are not in the parcel and stay at their
     * field defaults.
     */
    protected ProgramController(Parcel in) {
        mPrograms = in.createTypedArrayList(Program.CREATOR);
        poolPrograms = new ArrayList<>();
        openPrograms = new ArrayList<>();
        groupPrograms();
    }

    public static final Creator<ProgramController> CREATOR = new Creator<ProgramController>() {
        @Override
        public ProgramController createFromParcel(Parcel in) {
            return new ProgramController(in);
        }

        @Override
        public ProgramController[] newArray(int size) {
            return new ProgramController[size];
        }
    };

    public Program getSelectProgram() {
        return mSelectProgram;
    }

    public void setSelectProgram(Program selectProgram) {
        this.mSelectProgram = selectProgram;
    }

    public void removeSelectProgram(){
        mSelectProgram = new Program(0, mUserSetting.getCacheUserEmail(), -1, false);
    }

    /**
     * Appends without sorting or regrouping, so the type sublists miss this program until
     * setProgramsUpdate or groupPrograms runs.
     */
    public void addProgramToList(Program program){
        mPrograms.add(program);
    }

    public void setMarlinPoolLengthIdx(int index){
        marlin_pool_length_idx = index;
    }

    public int getMarlinPoolLengthIdx() {
        return marlin_pool_length_idx;
    }

    public ArrayList<Program> getProgramList() {
        return mPrograms;
    }

    public ArrayList<Program> getPoolPrograms() {
        return poolPrograms;
    }

    public ArrayList<Program> getOpenPrograms() {
        return openPrograms;
    }

    public void deleteProgramFromList(Program program){
        // A row holding only the key fields ProgID and UserID is enough to name the item to
        // delete.
        MarlinProgramTable marlinProgramTable = new MarlinProgramTable();
        marlinProgramTable.setProgID((int) program.getId());
        marlinProgramTable.setUserID(mUserSetting.getCacheUserEmail());
        AWSDynamoDBOperation awsDynamoDBOperation = new AWSDynamoDBOperation(mContext);
        awsDynamoDBOperation.delete(marlinProgramTable);
        // Removal uses List.remove(Object), so it depends on Program's equals; if the program is
        // not in a list, that list stays unchanged.
        mPrograms.remove(program);
        if(program.getType() == Program.TYPE_POOL){
            poolPrograms.remove(program);
        } else if(program.getType() == Program.TYPE_OPEN){
            openPrograms.remove(program);
        }
    }

    /**
     * The guard makes repeated taps start the service only once per refresh. Results come back
     * through the Messenger wrapping MainActivity.messageHandler, which the service receives in
     * the intent extra "MESSENGER".
     */
    public void requestProgramUpdate(){
        Log.d(ProgramController.class.getSimpleName(), "requestProgramUpdate");
        if(isDownloading){
            return;
        }
        isDownloading = true;
        Intent serviceIntent = new Intent(mContext, ProgramCloneService.class);
        serviceIntent.putExtra("MESSENGER", new Messenger(MainActivity.messageHandler));
        mContext.startService(serviceIntent);
    }

    public void programsServiceStop(){
        mContext.stopService(new Intent(mContext,ProgramCloneService.class));
    }

    /**
     * Needs mEditProgram to be set first, normally by createNewProgram. It uploads the program as
     * a new row and inserts it at the front of the list. setProgramsUpdate(null) then re-sorts the
     * existing list in place, regroups it and notifies listeners.
     */
    public void saveNewProgram(){
        MarlinProgramTable marlinProgramTable = new MarlinProgramTable();
        marlinProgramTable.setProgID((int) mEditProgram.getId());
        marlinProgramTable.setProgName(mEditProgram.getName());
        marlinProgramTable.setUserID(mUserSetting.getCacheUserEmail());
        marlinProgramTable.setProg(mEditProgram.getSets());
        marlinProgramTable.setLastEditTime(mEditProgram.getLastEditTime());
        marlinProgramTable.setAutoComplete(mEditProgram.isAutoComplete());
        marlinProgramTable.setAutoStartNext(mEditProgram.isAutoStartNext());
        marlinProgramTable.setType(mEditProgram.getType());
        AWSDynamoDBOperation awsDynamoDBOperation = new AWSDynamoDBOperation(mContext);
        awsDynamoDBOperation.upload(marlinProgramTable);

        mPrograms.add(0,mEditProgram);
        setProgramsUpdate(null);
        // The last edit time is kept as a string and read back by fetchLatestProgram as the lower
        // bound of its filter.
        mUserSetting.setLatesetProgramID(String.valueOf(mEditProgram.getLastEditTime()));
    }


    public void addProgramsUpdateListener(ProgramsUpdateListener listener){
        if(listener != null){
            // ArraySet ignores a second add of the same listener, so each listener is notified
            // once per change.
            mProgramsUpdateListeners.add(listener);
        }
    }

    public void removeProgramsUpdateListener(ProgramsUpdateListener listener){
        if(listener != null){
            mProgramsUpdateListeners.remove(listener);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the program list is written, matching what the Parcel constructor reads back.
        dest.writeTypedList(mPrograms);
    }

    public Program getEditProgram() {
        return mEditProgram;
    }

    public void setEditProgram(Program editProgram) {
        this.mEditProgram = editProgram;
    }

    /**
     * The new program gets id -1 and lastEditTime -1 and is not added to mPrograms until
     * saveNewProgram. autoComplete and autoStartNext are true only for TYPE_OPEN. For example,
     * TYPE_POOL gives false for both.
     */
    public void createNewProgram(String name, int type){
        mEditProgram = new Program(-1,mUserSetting.getCacheUserEmail(), -1, false);
        mEditProgram.setName(name);
        mEditProgram.setType(type);
        mEditProgram.setAutoComplete((type == Program.TYPE_OPEN)? true : false);
        mEditProgram.setAutoStartNext((type == Program.TYPE_OPEN) ? true : false);

    }

    /**
     * Programs whose type is neither TYPE_POOL nor TYPE_OPEN stay only in mPrograms. Each sublist
     * keeps mPrograms' order, so calling this after sorting gives sorted sublists.
     */
    private void groupPrograms(){
        poolPrograms.clear();
        openPrograms.clear();
        for(Program program : mPrograms){
            if(program.getType() == Program.TYPE_POOL){
                poolPrograms.add(program);
            } else if (program.getType() == Program.TYPE_OPEN){
                openPrograms.add(program);
            }
        }
    }

    public void setProgramsUpdate(ArrayList<Program> programs){
        // Passing null, or mPrograms itself, skips the replacement and just re-sorts, regroups and
        // notifies with the current contents. Otherwise the existing list object is refilled, so
        // any list reference a caller already holds shows the new data.
        if(programs != null && programs != mPrograms){
            long maxLastEditTime = 0;
            for(Program p : programs){
                if(p.getLastEditTime() > maxLastEditTime){
                    maxLastEditTime = p.getLastEditTime();
                }
            }
            mPrograms.clear();
            mPrograms.addAll(programs);
        }

        /*Sort Programs*/
        Collections.sort(mPrograms,new ProgramComparator());
        groupPrograms();
        // Cleared before the listeners run, so a listener may call requestProgramUpdate again from
        // inside its callback.
        isDownloading = false;
        for(ProgramsUpdateListener listener : mProgramsUpdateListeners){
            // Each listener receives the live master list, not a copy.
            listener.onProgramsChange(mPrograms);
        }
    }

    public void setProgramsUpdateError(String message){
        isDownloading = false;
        for(ProgramsUpdateListener listener : mProgramsUpdateListeners){
            listener.onProgramUpdateError(message);
        }
    }

    public Set getEditSet() {
        return mEditSet;
    }

    public void createNewSet(){
        // The new set uses index -1 and belongs to no program until the caller adds it.
        mEditSet = new Set(-1);
    }

    public void setEditSet(int index) {
        // mEditProgram must already be set; a bad index is handled however Program.getSet handles
        // it.
        mEditSet = mEditProgram.getSet(index);
    }

    /**
     * Overwrites the stored row with the same ProgID and UserID. Unlike saveNewProgram, it also
     * uploads the creator.
     */
    public void saveEditProgram(){
        MarlinProgramTable marlinProgramTable = new MarlinProgramTable();
        marlinProgramTable.setProgID((int) mEditProgram.getId());
        marlinProgramTable.setProgName(mEditProgram.getName());
        marlinProgramTable.setUserID(mUserSetting.getCacheUserEmail());
        marlinProgramTable.setProg(mEditProgram.getSets());
        marlinProgramTable.setLastEditTime(mEditProgram.getLastEditTime());
        marlinProgramTable.setAutoStartNext(mEditProgram.isAutoStartNext());
        marlinProgramTable.setAutoComplete(mEditProgram.isAutoComplete());
        marlinProgramTable.setCreator(mEditProgram.getCreator());
        marlinProgramTable.setType(mEditProgram.getType());
        AWSDynamoDBOperation awsDynamoDBOperation = new AWSDynamoDBOperation(mContext);
        awsDynamoDBOperation.upload(marlinProgramTable);

        // Replaces only the first entry with a matching id. If there is none, the list is left as
        // it was but is still re-sorted and listeners are still notified.
        for(int i=0;i<mPrograms.size();i++) {
            if(mPrograms.get(i).getId() == mEditProgram.getId()) {
                mPrograms.set(i, mEditProgram);
                break;
            }
        }

        setProgramsUpdate(null);
        mUserSetting.setLatesetProgramID(String.valueOf(mEditProgram.getLastEditTime()));

        Log.d(ProgramController.class.getSimpleName(),"editedProgram " + mEditProgram);
        Log.d(ProgramController.class.getSimpleName(),"selectedProgram " + mSelectProgram + " " + mSelectProgram.getId() + " " + mSelectProgram.getLastEditTime());

    }

    public void pullTrainingPeaksProgram(UploaderListener listener){
        TrainingPeaksUploader trainingPeaksUploader = new TrainingPeaksUploader(listener);
        trainingPeaksUploader.requestTrainingPrograms(mContext);
    }

    //Fetch the programs from AWS whose ID is greater than the given one
    public ArrayList<Program> fetchProgramAfter(String after){
        ArrayList<Program> programs = new ArrayList<>();
        DynamoDBMapper dynamoDBMapper = AWSMobileClient.defaultMobileClient().getDynamoDBMapper();
        MarlinProgramTable marlinProgramTable = new MarlinProgramTable();
        marlinProgramTable.setUserID(mUserSetting.getCacheUserEmail());
        // after must be a numeric string because it is sent as a DynamoDB number. GT on the range
        // key ProgID returns only ids strictly above it. For example, "100" returns ids 101 and
        // 150, and withScanIndexForward(false) orders them 150 first.
        Condition rangeKeyCondition = new Condition().withAttributeValueList(new AttributeValue().withN(after))
                .withComparisonOperator("GT");
        DynamoDBQueryExpression dynamoDBQueryExpression = new DynamoDBQueryExpression()
                .withHashKeyValues(marlinProgramTable)
                .withRangeKeyCondition("ProgID",rangeKeyCondition)
                .withScanIndexForward(false);

        List<MarlinProgramTable> awsPrograms = dynamoDBMapper.query(MarlinProgramTable.class, dynamoDBQueryExpression);
        for(MarlinProgramTable awsProgram : awsPrograms){
            // The fourth constructor argument is true for every program built from a table row.
            // Null auto flags in the row become false on the program.
            Program program = new Program(awsProgram.getProgID(),awsProgram.getUserID(),awsProgram.getLastEditTime(),true);
            program.setName(awsProgram.getProgName());
            program.setCreator(awsProgram.getCreator());
            program.setType(awsProgram.getType());
            List<String> sets = awsProgram.getProg();
            program.setSets(sets);
            program.setAutoStartNext(awsProgram.getAutoStartNext() == null ? false : awsProgram.getAutoStartNext());
            program.setAutoComplete(awsProgram.getAutoComplete() == null ? false : awsProgram.getAutoComplete());

            programs.add(program);
        }
        return programs;

    }

    /**
     * Queries every row for the user and returns the one with the largest LastEditTime above the
     * stored value, or null if none. For example, with a stored value of "1000" and rows edited at
     * 1200 and 1500, the 1500 row is returned and cached.
     */
    public Program fetchLatestProgram(){
        Program nullProgram = null;
        DynamoDBMapper dynamoDBMapper = AWSMobileClient.defaultMobileClient().getDynamoDBMapper();
        MarlinProgramTable marlinProgramTable = new MarlinProgramTable();
        marlinProgramTable.setUserID(mUserSetting.getCacheUserEmail());

        //Filter on programs edited after the latest known program
        Map<String,AttributeValue> eav = new HashMap<>();
        // getLatesetProgramID must hold a numeric string, such as the one saved by saveNewProgram
        // or saveEditProgram, since it is sent as a DynamoDB number.
        eav.put(":let", new AttributeValue().withN(mUserSetting.getLatesetProgramID()));

        DynamoDBQueryExpression dynamoDBQueryExpression = new DynamoDBQueryExpression()
                .withHashKeyValues(marlinProgramTable)
                .withScanIndexForward(false)
                .withFilterExpression("LastEditTime > :let")
                .withExpressionAttributeValues(eav);

        List<MarlinProgramTable> awsPrograms = dynamoDBMapper.query(MarlinProgramTable.class, dynamoDBQueryExpression);
        //Pick the result with the newest LastEditTime
        Log.d("ProgramController", "" + awsPrograms.size());
        MarlinProgramTable compareTable = new MarlinProgramTable();
        // The sentinel starts at 0, so a row is picked only if its LastEditTime is positive.
        compareTable.setLastEditTime((long)0);
        for(MarlinProgramTable p : awsPrograms){
            if(p.getLastEditTime() > compareTable.getLastEditTime()){
                compareTable = p;
            }
        }
        // The sentinel still being 0 means no row was picked; cacheLatestProgram is then left
        // unchanged.
        if(compareTable.getLastEditTime() > 0){
            Program program = new Program(compareTable.getProgID(),compareTable.getUserID(),compareTable.getLastEditTime(),true);
            program.setName(compareTable.getProgName());
            program.setCreator(compareTable.getCreator());
            program.setType(compareTable.getType());
            List<String> sets = compareTable.getProg();
            program.setSets(sets);
            program.setLastEditTime(compareTable.getLastEditTime());
            program.setAutoStartNext(compareTable.getAutoStartNext() == null ? false : compareTable.getAutoStartNext());
            program.setAutoComplete(compareTable.getAutoComplete() == null ? false : compareTable.getAutoComplete());
            cacheLatestProgram = program;
            return program;

        } else {
            return nullProgram;
        }

    }

    public Program getCacheLatestProgram() {
        return cacheLatestProgram;
    }

    public boolean isDownloading() {
        return isDownloading;
    }

    /**
     * Sorts newest first. When both programs have a lastEditTime of 0 or less, it falls back to
     * descending id. Otherwise it compares lastEditTime in descending order, so a program without
     * an edit time sorts after one that has it. For example, times 500 and 800 give
     * Long.compare(800, 500) > 0, which puts the 800 program first.
     */
    private static class ProgramComparator implements Comparator<Program> {

        @Override
        public int compare(Program p1, Program p2) {
            long prg1;
            long prg2;
            if(p1.getLastEditTime() <= 0 && p2.getLastEditTime() <= 0){
                prg1 = p2.getId();
                prg2 = p1.getId();
            } else {
                prg1 = p2.getLastEditTime();
                prg2 = p1.getLastEditTime();
            }
            return Long.compare(prg1, prg2);
        }
    }
}
