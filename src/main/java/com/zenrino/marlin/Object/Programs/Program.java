/*
 * Keeps one training program: its ids, name, flags and an ordered list of sets, each stored as its
 * JSON text rather than as a Set object. Inserting, removing and swapping parse the affected
 * entries into Sets, give each the 1-based index of its position and store the re-serialised JSON,
 * so index and position stay in step. toStartByteFormat and toEndByteFormat pack the program into
 * 9-byte messages whose layout depends on the firmware version passed in. The Parcel constructor
 * and writeToParcel share one field order.
 */
package com.zenrino.marlin.Object.Programs;

import android.os.Parcel;
import android.os.Parcelable;

import com.zenrino.marlin.Object.DatabaseDataHandler;
import com.zenrino.platysensaws.nosql.MarlinProgramTable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Program implements Parcelable {

    private long id = -1;
    private String userId = null;
    private String name = null;
    private long lastEditTime = -1;
    private ArrayList<String> sets = null;
    private boolean uploaded = false;
    private int autoNextStep = 5;
    private int autoStartNext = 0;
    private int autoComplete = 0;
    private String creator = null;

    private int type = TYPE_POOL;
    public static int TYPE_POOL = 0;
    public static int TYPE_OPEN = 1;
    /**
     * The given time doubles as the program id; an edit time of zero or less falls back to that
     * same time.
     */
    public Program(long time, String userId, long edit_time, boolean uploaded){
        this.id = time;
        if(edit_time <= 0)
            this.lastEditTime = time;
        else
            this.lastEditTime = edit_time;
        this.userId = userId;
        this.uploaded = uploaded;
        sets = new ArrayList<String>();
    }
    public Program(MarlinProgramTable ddbProgram, boolean uploaded){
        id = ddbProgram.getProgID();
        userId = ddbProgram.getUserID();
        lastEditTime = ddbProgram.getLastEditTime();
        name = ddbProgram.getProgName();
        creator = ddbProgram.getCreator();
        setSets(ddbProgram.getProg());
        setAutoStartNext(ddbProgram.getAutoStartNext() == null ? false : ddbProgram.getAutoStartNext());
        setAutoComplete(ddbProgram.getAutoComplete() == null ? false : ddbProgram.getAutoComplete());
        type = ddbProgram.getType();
        this.uploaded = uploaded;
    }
    /**
     * Byte 0 holds autoStartNext in bit 6 and autoComplete in bit 7 for firmware at or above
     * 0x020700, so both on give 0xC0; from 0x020600 it holds autoNextStep, otherwise zero. Byte 1
     * is the set count, byte 2 the type, bytes 3 to 6 the low 32 bits of id most significant
     * first, so id 0x12345678 gives 12 34 56 78; bytes 7 and 8 stay zero.
     */
    public byte[] toStartByteFormat(int firmware_version){
        byte[] message = new byte[9];
        if(firmware_version >= 0x020700){
            message[0] = (byte)((autoStartNext & 0x01) << 6 | (autoComplete &0x01) << 7);
        }else
        if(firmware_version >= 0x020600){
            message[0] = (byte)(autoNextStep & 0xff);
        }else{
            message[0] = 0;
        }
        message[1] = (byte)(sets.size() & 0xff);
        message[2] = (byte)type;
        message[3] = (byte)((id & 0xff00_0000L) >> 24);
        message[4] = (byte)((id & 0x00ff_0000L) >> 16);
        message[5] = (byte)((id & 0x0000_ff00L) >> 8);
        message[6] = (byte)((id & 0x0000_00ffL));
        return message;
    }
    public byte[] toEndByteFormat(int firmware_version){
        byte[] message = new byte[9];
        // From 0x020A03 up, bytes 1 to 5 each hold the summed step counts of four consecutive
        // sets, for at most 20 sets; sets with 2, 3, 1 and 4 steps give byte 1 = 10.
        if(firmware_version >= 0x020A03){
            message[0] = (byte) (sets.size() & 0xff);
            for(int i= 0;i<sets.size() && i< 20;i++){
                message[1 + i / 4] += new Set((String) sets.get(i)).getSteps().size();
            }
        }else {
            // Older firmware gets at most 10 sets, two per byte, so each step count must fit in
            // four bits; 3 and 5 steps pack to 0x35, and an odd last set leaves the low nibble
            // zero.
            message[0] = (byte) (Math.min(sets.size(),10) & 0xff);
            // two sets per byte: left set in the high nibble, right set in the low nibble
            for (int i = 0, j = 0; i < sets.size() && i < 10; i += 2, j++) {
                Set leftSet = new Set((String) sets.get(i));
                if (i + 1 < sets.size()) {
                    Set rightSet = new Set((String) sets.get(i + 1));
                    message[j + 1] = (byte) ((leftSet.getSteps().size() & 0xff) << 4 | (byte) (rightSet.getSteps().size() & 0xff));
                } else {
                    message[j + 1] = (byte) ((leftSet.getSteps().size() & 0xff) << 4);
                }
            }
        }
        return message;
    }
    public long getId() {
        return id;
    }

    public int getNum_of_set() {
        return sets.size();
    }

    /**
     * Appends without renumbering, so the caller must give the set an index equal to the new list
     * size.
     */
    public void addSet(Set newSet) {
        sets.add(newSet.getSetJSON());
    }
    public void addSet(int index, Set newSet){
        sets.add(index, newSet.getSetJSON());
        // Every set from the insertion point on moves down one place; inserting at 1 into three
        // sets renumbers positions 1 to 3 to indices 2, 3 and 4.
        for(int i = index;i<sets.size();i++){
            Set set = new Set(sets.get(i));
            set.setSetIndex((i + 1));
            sets.set(i, set.getSetJSON());
        }

    }
    public void removeSet(int i){
        sets.remove(i);
        // Rebuilt into a new list so each remaining set takes its index from its new position,
        // closing the gap left by the removal.
        ArrayList<String> index_fixed_list = new ArrayList<>();
        for(int j = 0;j < sets.size(); j++){
            Set set = new Set(sets.get(j));
            set.setSetIndex((j+1));
            index_fixed_list.add(set.getSetJSON());
        }
        sets.clear();
        sets.addAll(index_fixed_list);
    }

    public void swapSet(int i, int j){
        Collections.swap(sets, i, j);
        // Only positions between the two swapped ones need new indices; sets outside that range
        // keep theirs.
        for(int k = Math.min(i, j);k <= Math.max(i, j);k++){
            Set set = new Set(sets.get(k));
            set.setSetIndex((k+1));
            sets.set(k, set.getSetJSON());
        }

    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns the internal list itself, so changes by the caller alter this program, whereas
     * setSets(List) copies its argument.
     */
    public ArrayList<String> getSets() {
        return sets;
    }

    public void setSets(String sets) {
        this.sets = new DatabaseDataHandler(sets).getArrayList();
    }
    public void setSets(List<String> s){
        sets = new ArrayList<>(s);
    }

    public String getProgramContent() {
        DatabaseDataHandler handler = new DatabaseDataHandler(this.sets);
        return handler.getString();
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setLastEditTime(long last){this.lastEditTime = last;}
    public long getLastEditTime() {
        return lastEditTime;
    }
    public String getUserId() {
        return userId;
    }
    public boolean isUploaded(){
        return uploaded;
    }

    //=============================== Parcelable related ======================================//
    public static final Parcelable.Creator<Program> CREATOR = new Parcelable.Creator<Program>() {
        @Override
        public Program createFromParcel(Parcel source) {
            return new Program(source);
        }

        @Override
        public Program[] newArray(int i) {
            return new Program[i];
        }
    };
    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side alone
     * scrambles every later field.
     */
    protected Program(Parcel in) {
        this.id = in.readLong();
        this.userId = in.readString();
        this.name = in.readString();
        this.sets = in.createStringArrayList();
        this.lastEditTime = in.readLong();
        this.uploaded = in.readByte() != 0;
        this.autoNextStep = in.readInt();
        this.autoStartNext = in.readInt();
        this.autoComplete = in.readInt();
        this.creator = in.readString();
        this.type = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {

        parcel.writeLong(id);
        parcel.writeString(userId);
        parcel.writeString(name);
        parcel.writeStringList(sets);
        parcel.writeLong(lastEditTime);
        parcel.writeByte((byte) (uploaded ? 1 : 0));
        parcel.writeInt(autoNextStep);
        parcel.writeInt(autoStartNext);
        parcel.writeInt(autoComplete);
        parcel.writeString(creator);
        parcel.writeInt(type);

    }

    public Set getSet(int j) {
        return new Set(sets.get(j));
    }

    public void updateSet(Set mEditSet) {
        try {
            // A set index outside the list throws IndexOutOfBoundsException to the caller.
            sets.set(mEditSet.getSetIndex()-1, mEditSet.getSetJSON());//set index starts from 1, but the array list starts from 0
        }catch (IndexOutOfBoundsException e){
            throw e;
        }
    }
    public void setAutoStartNext(boolean b){
        autoStartNext = b ? 1 : 0;
    }
    public boolean isAutoStartNext(){
        return autoStartNext != 0;
    }

    public void setAutoComplete(boolean b){
        autoComplete = b ? 1 : 0;
    }
    public boolean isAutoComplete(){
        return autoComplete != 0;
    }
    public void setCreator(String s){
        creator = s;
    }
    public String getCreator(){
        return creator;
    }
    public int getType(){
        return type;
    }
    public void setType(int i){
        this.type = i;
    }
}
