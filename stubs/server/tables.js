// Stands in for the DynamoDB tables of the AWS back end: creates in dynalite every @DynamoDBTable of src/main/java
// (hash/range keys from their annotations; the code's queries all run on these keys, no secondary index is queried).
const { ddb } = require('./lib');
const S = 'S', N = 'N';
const TABLES = {
  MARLIN_USERTABLE: [['UserID', S]],                          // nosql/MarlinUserTable.java
  MARLIN_USEREDITTABLE: [['UserID', S]],                      // nosql/MarlinUserEditTable.java
  MARLIN_POOLSWIM: [['UserID', S], ['SwimTime', S]],          // nosql/MarlinPoolSwimTable.java
  MARLIN_OPENSWIM: [['UserID', S], ['SwimTime', S]],          // nosql/MarlinOpenSwimTable.java
  MARLIN_COURSE: [['UserID', S], ['CourseID', S]],            // nosql/MarlinCourseTable.java
  MARLIN_TRAINING_PROG: [['UserID', S], ['ProgID', N]],       // nosql/MarlinProgramTable.java (long)
  MARLIN_LOG: [['UserID', S], ['SyncTime', S]],               // nosql/MarlinDebugLogTable.java
  MARLIN_ERRLOG: [['UserID', S], ['SyncTime', N]],            // nosql/MarlinErrorTable.java (long)
  MARLIN_SHARE_COURSE: [['Country', S], ['ShareCourseID', S]], // nosql/MarlinShareCourseTable.java
  ANDROID_DFU_ERROR: [['UserId', S], ['DateAndTime', S]],     // nosql/DfuErrorTable.java
  MARLIN_DEVICETABLE: [['DeviceID', S]],                      // nosql/MarlinDeviceTable.java
  APP_NEWSFEED: [['Category', S], ['NewsID', N]],             // nosql/AppNewsfeedTable.java (int)
  MARLIN_COACH_TABLE: [['SwimClubID', S], ['CoachID', S]],    // nosql/MarlinCoachTable.java
  MARLIN_L_USER_TABLE: [['SwimClubID', S], ['UserID', S]],    // mobilehelper/marlinL/MarlinLUserTable.kt
};

async function createAll() {
  const have = new Set((await ddb('ListTables', {})).TableNames);
  for (const [TableName, keys] of Object.entries(TABLES)) {
    if (have.has(TableName)) continue;
    await ddb('CreateTable', { TableName, BillingMode: 'PAY_PER_REQUEST',
      AttributeDefinitions: keys.map(([AttributeName, AttributeType]) => ({ AttributeName, AttributeType })),
      KeySchema: keys.map(([AttributeName], i) => ({ AttributeName, KeyType: i ? 'RANGE' : 'HASH' })) });
  }
  console.log('tables:', (await ddb('ListTables', {})).TableNames.join(' '));
}

module.exports = { TABLES };
if (require.main === module) createAll().catch((e) => { console.error(e.message); process.exit(1); });
