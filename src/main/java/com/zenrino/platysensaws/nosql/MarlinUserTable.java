/*
 * Maps one user item of the MARLIN_USERTABLE DynamoDB table to a bean that the mobile DynamoDB
 * mapper fills through the setters and saves through the annotated getters. UserID is the only
 * key, so each user has one item. Every other property is a plain attribute holding profile data,
 * service tokens, consent state, club and coach links and three MagOffset values. Stored attribute
 * names come from the annotations rather than from field or method names, which matters where the
 * two differ.
 */
package com.zenrino.platysensaws.nosql;

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBAttribute;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBHashKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBNativeBoolean;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBTable;

import java.util.List;
import java.util.Map;
import java.util.Set;

@DynamoDBTable(tableName = "MARLIN_USERTABLE")
public class MarlinUserTable {
    /**
     * Fields are capitalised like the attribute names, but the mapper takes names from the getter
     * annotations, so renaming a field does not change what is stored.
     */
    private String CognitoID;
    private String UserID;
    private String UserPassword;
    private String UserName;
    private String UserDOB;
    private String UserGender;
    /**
     * UserWeight is the only primitive property: it reads 0 until set and is written even when
     * never set, while every boxed property can stay null.
     */
    private int UserWeight;
    private String FWCode;
    private Long UserCreationTime;
    /**
     * Backs the SwimSmoothToken getter and setter and is stored under the attribute name
     * UserToken.
     */
    private String UserToken;
    private String StravaToken;
    private String TrainingPeaksToken;
    private String EndomondoToken;
    private String SwimdotcomCreds;
    private String SportTracksToken;
    private String TwoPeakToken;
    private String UserSwimAlgoParam;
    private Boolean GDPRValid;
    private Long GDPRConsentTime;
    private Integer GDPRConsentNewsID;
    /**
     * SwimClubs is stored as a list that keeps order and allows repeats, while the Set values in
     * CoachList and StudentList hold each string at most once.
     */
    private List<String> SwimClubs;
    private Map<String, Set<String>> CoachList;
    private Map<String, Set<String>> StudentList;
    /**
     * StudentListVersion carries no DynamoDBVersionAttribute annotation, so the mapper applies no
     * optimistic locking with it, and its value is whatever callers set.
     */
    private Integer StudentListVersion;
    private Integer MagOffsetX;
    private Integer MagOffsetY;
    private Integer MagOffsetZ;
    private Boolean CognitoNotConfirmed;

    /**
     * UserID alone is the primary key, so two objects with the same UserID address the same item.
     */
    @DynamoDBHashKey(attributeName = "UserID")
    public String getUserID() {
        return UserID;
    }

    public void setUserID(String UserID) {
        // The parameter shadows the field, so this. is needed; a bare UserID = UserID would assign
        // the parameter to itself and leave the field unchanged.
        this.UserID = UserID;
    }

    /**
     * CognitoID is an ordinary attribute, not a key, so loads by key go through UserID.
     */
    @DynamoDBAttribute(attributeName = "CognitoID")
    public String getCognitoID() {
        return CognitoID;
    }

    public void setCognitoID(String cognitoID) {
        CognitoID = cognitoID;
    }

    @DynamoDBAttribute(attributeName = "UserPassword")
    public String getUserPassword() {
        return UserPassword;
    }

    public void setUserPassword(String password) {
        UserPassword = password;
    }

    @DynamoDBAttribute(attributeName = "UserName")
    public String getUserName() {
        return UserName;
    }

    public void setUserName(String UserName) {
        this.UserName = UserName;
    }

    @DynamoDBAttribute(attributeName = "UserGender")
    public String getUserGender() {
        return UserGender;
    }

    public void setUserGender(String UserGender) {
        this.UserGender = UserGender;
    }

    @DynamoDBAttribute(attributeName = "UserDOB")
    public String getUserDOB() {
        return UserDOB;
    }

    public void setUserDOB(String UserDOB) {
        this.UserDOB = UserDOB;
    }

    @DynamoDBAttribute(attributeName = "FWCode")
    public String getFWCode() {
        return FWCode;
    }

    public void setFWCode(String FWCode) {
        this.FWCode = FWCode;
    }

    @DynamoDBAttribute(attributeName = "UserWeight")
    public int getUserWeight() {
        return UserWeight;
    }

    public void setUserWeight(int Weight) {
        this.UserWeight = Weight;
    }

    @DynamoDBAttribute(attributeName = "UserCreationTime")
    public Long getUserCreationTime() {
        return UserCreationTime;
    }

    public void setUserCreationTime(Long UserCreationTime) {
        this.UserCreationTime = UserCreationTime;
    }

    @DynamoDBAttribute(attributeName = "StravaToken")
    public String getStravaToken() {
        return StravaToken;
    }

    public void setStravaToken(String StravaToken) {
        this.StravaToken = StravaToken;
    }

    @DynamoDBAttribute(attributeName = "TrainingPeaksToken")
    public String getTrainingPeaksToken() {
        return TrainingPeaksToken;
    }

    public void setTrainingPeaksToken(String TrainingPeaksToken) {
        this.TrainingPeaksToken = TrainingPeaksToken;
    }

    /**
     * Callers see a property named SwimSmoothToken, but the stored attribute is UserToken, so
     * anything that reads the raw item or filters by attribute must use UserToken.
     */
    @DynamoDBAttribute(attributeName = "UserToken")
    public String getSwimSmoothToken() {
        return UserToken;
    }

    public void setSwimSmoothToken(String swimSmoothToken) {
        this.UserToken = swimSmoothToken;
    }

    @DynamoDBAttribute(attributeName = "EndomondoToken")
    public String getEndomondoToken() {
        return EndomondoToken;
    }

    public void setEndomondoToken(String endomondoToken) {
        this.EndomondoToken = endomondoToken;
    }

    @DynamoDBAttribute(attributeName = "SwimdotcomCreds")
    public String getSwimdotcomCreds() {
        return SwimdotcomCreds;
    }

    /**
     * The parameter named UserToken hides the UserToken field inside this method, so this
     * assignment writes only SwimdotcomCreds and leaves the UserToken field untouched.
     */
    public void setSwimdotcomCreds(String UserToken) {
        this.SwimdotcomCreds = UserToken;
    }

    @DynamoDBAttribute(attributeName = "SportTracksToken")
    public String getSportTracksToken() {
        return SportTracksToken;
    }

    public void setSportTracksToken(String sportTracksToken) {
        this.SportTracksToken = sportTracksToken;
    }

    @DynamoDBAttribute(attributeName = "TwoPeakToken")
    public String getTwoPeakToken() {
        return TwoPeakToken;
    }

    public void setTwoPeakToken(String TwoPeakToken) {
        this.TwoPeakToken = TwoPeakToken;
    }

    @DynamoDBAttribute(attributeName = "UserSwimAlgoParam")
    public String getUserSwimAlgoParam() {
        return UserSwimAlgoParam;
    }

    public void setUserSwimAlgoParam(String UserSwimAlgoParam) {
        this.UserSwimAlgoParam = UserSwimAlgoParam;
    }

    /**
     * DynamoDBNativeBoolean stores this value as the DynamoDB BOOL type rather than the mapper's
     * default numeric form, so readers of the raw item see true or false.
     */
    @DynamoDBAttribute(attributeName = "GDPRValid")
    @DynamoDBNativeBoolean
    public Boolean getGDPRValid() {
        return GDPRValid;
    }

    public void setGDPRValid(Boolean GDPRValid) {
        this.GDPRValid = GDPRValid;
    }

    /**
     * The consent time and news ID are boxed, so an item without them loads with null rather than
     * 0.
     */
    @DynamoDBAttribute(attributeName = "GDPRConsentTime")
    public Long getGDPRConsentTime() {
        return GDPRConsentTime;
    }

    public void setGDPRConsentTime(Long GDPRConsentTime) {
        this.GDPRConsentTime = GDPRConsentTime;
    }

    @DynamoDBAttribute(attributeName = "GDPRConsentNewsID")
    public Integer getGDPRConsentNewsID() {
        return GDPRConsentNewsID;
    }

    public void setGDPRConsentNewsID(Integer GDPRConsentNewsID) {
        this.GDPRConsentNewsID = GDPRConsentNewsID;
    }

    @DynamoDBAttribute(attributeName = "SwimClubs")
    public List<String> getSwimClubs() {
        return SwimClubs;
    }

    public void setSwimClubs(List<String> swimClubs) {
        this.SwimClubs = swimClubs;
    }

    @DynamoDBAttribute(attributeName = "CoachList")
    public Map<String, Set<String>> getCoachList() {
        return CoachList;
    }

    public void setCoachList(Map<String, Set<String>> coachList) {
        CoachList = coachList;
    }

    @DynamoDBAttribute(attributeName = "StudentList")
    public Map<String, Set<String>> getStudentList() {
        return StudentList;
    }

    public void setStudentList(Map<String, Set<String>> studentList) {
        StudentList = studentList;
    }

    @DynamoDBAttribute(attributeName = "StudentListVersion")
    public Integer getStudentListVersion() {
        return StudentListVersion;
    }

    public void setStudentListVersion(Integer studentListVersion) {
        StudentListVersion = studentListVersion;
    }

    @DynamoDBAttribute(attributeName = "MagOffsetX")
    public Integer getMagOffsetX() {
        return MagOffsetX;
    }

    public void setMagOffsetX(Integer magOffsetX) {
        MagOffsetX = magOffsetX;
    }

    @DynamoDBAttribute(attributeName = "MagOffsetY")
    public Integer getMagOffsetY() {
        return MagOffsetY;
    }

    public void setMagOffsetY(Integer magOffsetY) {
        MagOffsetY = magOffsetY;
    }

    @DynamoDBAttribute(attributeName = "MagOffsetZ")
    public Integer getMagOffsetZ() {
        return MagOffsetZ;
    }

    public void setMagOffsetZ(Integer magOffsetZ) {
        MagOffsetZ = magOffsetZ;
    }

    /**
     * Unlike GDPRValid, this Boolean has no DynamoDBNativeBoolean annotation, so the mapper stores
     * it in its default boolean form rather than as BOOL.
     */
    @DynamoDBAttribute(attributeName = "CognitoNotConfirmed")
    public Boolean getCognitoNotConfirmed() {
        return CognitoNotConfirmed;
    }

    public void setCognitoNotConfirmed(Boolean cognitoNotConfirmed) {
        CognitoNotConfirmed = cognitoNotConfirmed;
    }
}
