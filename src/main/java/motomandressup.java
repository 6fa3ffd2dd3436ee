/*
 * Turns a program file and a file of "Key:Value" property lines into a Motoman job file,
 * overwriting the program file with the result. The constructor does all the work. It keeps the
 * program's non-empty lines and saves a copy in a temporary file beside it. It parses joint,
 * pulse, zero, tool and task properties into fields. It then reopens the program file for writing
 * and calls WriteVersion, WriteHeader, WritePositions, WriteProgram and, if enabled, WriteToolCND
 * in that order on one writer. Joint values become encoder pulses through
 * JointToEncoderConversion, and a small log naming the job is written last when a log path is
 * given.
 */
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class motomandressup {

  /**
   * Size of every per-DOF array, so robot joints plus all auxiliary axes must together stay within
   * 12 and use indexes 1 to 12.
   */
  private static final int maxNumRobotJoints = 12;
  private static String sTsk = "START TASK:";
  private static String eTsk = "END TASK:";
  /**
   * Set from the index of the last "RobotJoint.N" line read, not the largest index, so those lines
   * are expected in increasing order; it also sizes the robot part of each position.
   */
  private int numRobotJoints;
  private ArrayList m_NRLProgram = new ArrayList(1);// Vector for NRL program lines.
  private ArrayList m_V5Properties = new ArrayList(1);// Vector for V5 property lines.
  /**
   * Built from the first eight characters of the START TASK line; it stays null if no such line is
   * read, and string concatenation then prints it as "null".
   */
  private String m_ProgramName ;
  /**
   * Counts of auxiliary joints by kind: rail axes feed "BC" positions, while end-of-arm and
   * positioner axes together feed "EC" positions.
   */
  private int auxAxes = 0;
  private int extAxes = 0;
  private int posAxes = 0;
  /**
   * Number of motion activities in the properties, used for the position counts in the header.
   */
  private int moveCounter = 0;
  /**
   * Both arrays hold NaN until a property sets an entry, which lets the constructor find DOFs that
   * were never defined.
   */
  private double[] resolution = new double[maxNumRobotJoints]; // DOF resolution
  private double[] zeroOffset = new double[maxNumRobotJoints]; // DOF zero point offset
  /**
   * Defaults to "Rotational" for every DOF, so a DOF with no joint line is converted as
   * rotational.
   */
  private String[] jointType = new String[maxNumRobotJoints]; // DOF Joint type
  /**
   * Default job attribute text, replaced by a Header_Attr resource parameter if present.
   */
  private String header_attr = "SC,RW";
  
  /**
   * Name from the first ToolProfile.ProfileName line; it sets the header's tool and is the
   * starting tool for position output.
   */
  private String firstTool = "";
  private ArrayList toolProfileList = new ArrayList(1);// Vector for V5 Tool Profile names.
  /**
   * Turned on only by an OutputTools parameter equal to TRUE, ignoring case; it adds the tool
   * condition block after the job.
   */
  private boolean outputTools = false;
  /**
   * Set from XRCPositionLevel; only a value above zero adds inertia lines to the tool block.
   */
  private int xrc_pl = 0;
  // Reads the NRL program and the V5 properties, then writes the Motoman job into the output file.


  public motomandressup(String OutputFileName, String InputFileName , String LogFileName) {
  // initialize all arrays
    for(int ii=0; ii < resolution.length; ii++) 

        resolution[ii] = Double.NaN;
    // All entries start as undefined so a missing PulseValue or ZeroValue can be reported later.
    for(int ii=0; ii < zeroOffset.length; ii++)
        zeroOffset[ii] = Double.NaN;
    for(int ii=0; ii < jointType.length; ii++)
        jointType[ii] = "Rotational" ;

    // set up the temporary path for NRLProgramFileOriginal
    File f=new File(OutputFileName);
    // The copy lives in the same directory as the output file under a fixed name, so each run
    // replaces the previous copy.
    String NRLProgramFileName = f.getAbsoluteFile().getParent()+ File.separator+"NRLProgramFileOriginal.tmp";
    try {
        String[] propertyComponents = {"","",""};// Components of property line.
        String[] lineParts = {"",""};
        String sTmp;
        // The output file is read first because on entry it still holds the program to be dressed
        // up; it is truncated only after this read.
        BufferedReader outputFile = new BufferedReader(new FileReader(OutputFileName));
        BufferedReader inputFile = new BufferedReader(new FileReader(InputFileName));
        BufferedWriter bw = new BufferedWriter(new FileWriter(NRLProgramFileName, false));
        

        int idx;
       

        String line = outputFile.readLine();
        int lineno = 0;
        
        while (line !=null) {
          // Blank lines are kept in the copy but not stored, so m_NRLProgram holds only non-empty
          // lines in file order.
          bw.write(line+"\n");
          if (line.equals(""))
            line=outputFile.readLine();
          else {
            m_NRLProgram.add(lineno, line);
            lineno++;
            line=outputFile.readLine();
          }  
        }
        
        outputFile.close();
        bw.close();
        // Truncates the program file; every section from here on is written into it, which is why
        // reading had to finish first.
        bw = new BufferedWriter(new FileWriter(OutputFileName, false));
        
        line = inputFile.readLine();
        lineno = 0;

        while (line !=null) {
          
          if (line.equals(""))
            line=inputFile.readLine();
          else {
              m_V5Properties.add(lineno, line);
              // Each activity counts once toward the header's position totals.
              if (line.startsWith("DNBRobotMotionActivity.ActivityName:")){
                moveCounter++;
              }
              else if (line.startsWith("ToolProfile.ProfileName:") && firstTool.equals("")){
                // Only the first profile name is kept, because firstTool is empty only until then;
                // split with limit 2 keeps any later colons in the value.
                firstTool = line.split(":",2)[1];
              }
              else if (line.startsWith("ResourceParameter.")){
                // Drops the "ResourceParameter." prefix so the checks below match names such as
                // "PulseValue.3:2000"; the stored property line keeps its full text.
                idx = line.indexOf('.');
                line = line.substring(idx+1);
                if (line.startsWith("PulseValue.")){
                    idx = line.indexOf('.');
                    propertyComponents = line.substring(idx+1).split(":",2);
                    // Parameter indexes are 1-based. An index above maxNumRobotJoints throws
                    // ArrayIndexOutOfBoundsException, which is not caught, so the run stops
                    // with that error. The value must be a whole number, because
                    // Integer.parseInt throws NumberFormatException otherwise.
                    idx = Integer.parseInt(propertyComponents[0]);
                    // An index of zero or less writes an error block into the output instead of
                    // storing a value.
                    if(idx > 0)
                        resolution[idx-1] = Integer.parseInt(propertyComponents[1]) ;
                    else {
                        bw.write("ERROR INFO START\n");
                        bw.write("Parameter PulseValue should start from 1.\n");
                        bw.write("ERROR INFO END\n");
                    }
                  
                }
                // Same layout as PulseValue, e.g. "ZeroValue.2:150" stores 150 as the zero offset
                // of DOF 2.
                if (line.startsWith("ZeroValue.")){
                    idx = line.indexOf('.');
                    propertyComponents = line.substring(idx+1).split(":",2);
                    idx = Integer.parseInt(propertyComponents[0]);
                    if(idx > 0)
                        zeroOffset[idx-1] = Integer.parseInt(propertyComponents[1]) ;
                    else {
                        bw.write("ERROR INFO START\n");
                        bw.write("Parameter ZeroValue should start from 1.\n");
                        bw.write("ERROR INFO END\n");
                    }
                  
                }
                // Everything after the first colon becomes the job's ATTR text.
                if (line.startsWith("Header_Attr:"))
                {
                  idx = line.indexOf(':');
                  header_attr=line.substring(idx+1);
                }
                if (line.startsWith("OutputTools:"))
                {
                  idx = line.indexOf(':');
                  if(line.substring(idx+1).equalsIgnoreCase("TRUE"))
                    outputTools = true;                    
                }
                if (line.startsWith("XRCPositionLevel:"))
                {
                  idx = line.indexOf(':');
                  // The value must be a whole number, or Integer.parseInt throws
                  // NumberFormatException.
                  xrc_pl = Integer.parseInt(line.substring(idx+1)) ;
                }
              }
              else if (line.startsWith("RobotJoint.") || line.startsWith("AuxJoint.")){
                // For "AuxJoint.7:x,Translational,RailTrackGantry" the index is 7, the joint type
                // (second comma field) goes to jointType[6] and auxAxes grows by one.
                lineParts = line.split(":",2);
                propertyComponents = lineParts[0].split("\\.",2);
                idx = Integer.parseInt(propertyComponents[1]);
                
                propertyComponents = lineParts[1].split(",");
                jointType[idx-1] = propertyComponents[1];
                if ( line.startsWith("RobotJoint.")){
                  // Each RobotJoint line overwrites the count, so the last one read decides how
                  // many robot joints each position has.
                  numRobotJoints = idx;
                }
                // The third comma field picks the axis kind; auxiliary joints are expected to be
                // numbered after the robot joints, since position conversion offsets them by
                // numRobotJoints.
                if ( line.startsWith("AuxJoint.")){
                  if ( propertyComponents[2].equals("RailTrackGantry")){
                    auxAxes ++;
                  }
                  if ( propertyComponents[2].equals("EndOfArmTooling")){
                    extAxes ++;
                  }
                  if ( propertyComponents[2].equals("WorkpiecePositioner")){
                    posAxes ++;
                  }
                }
              }
              else if (line.startsWith(sTsk)) {
                // For "START TASK: my.job.name" the text after the marker becomes " myjobname"
                // without dots, then "myjobname", and is cut to "myjobnam".
                sTmp = line.substring(sTsk.length()).replaceAll("\\.","").trim();
                if (sTmp.length() > 8) {
                    m_ProgramName = sTmp.substring(0, 8);
                } else {
                    m_ProgramName = sTmp;
                }
              }
              else {
                // Matches "ToolProfile.<digits>:" anywhere in the line, ignoring case; the list
                // order is the tool number later found with indexOf.
                Pattern p = Pattern.compile("ToolProfile\\.\\d+:", Pattern.CASE_INSENSITIVE);

                Matcher m = p.matcher(line);
                if( m.find()){
                  idx = line.indexOf(':');
                  String toolName = line.substring(idx+1);
                  toolProfileList.add(toolName);
                }
              }
            
            line=inputFile.readLine();
            lineno++;
          }  
        }
        
        inputFile.close();
        // Checks DOFs 1 to the total axis count, e.g. 6 robot joints and 1 rail axis check 1 to 7;
        // the first missing value writes one error block and stops the check.
        for ( int ii=1 ; ii < numRobotJoints+auxAxes+extAxes+posAxes+1; ii++){
          if(Double.isNaN(resolution[ii-1])){
                bw.write("ERROR INFO START\n");
                bw.write("Parameter PulseValue." + ii + " is not defined.\n");
                bw.write("ERROR INFO END\n");
                break;
          }
          if(Double.isNaN(zeroOffset[ii-1])){
                bw.write("ERROR INFO START\n");
                bw.write("Parameter ZeroValue." + ii + " is not defined.\n");
                bw.write("ERROR INFO END\n");
                break;
          }
        }
        // Output the header lines.
        WriteVersion(bw);
        // The header must come after parsing, since it uses the program name, move count, axis
        // counts and first tool.
        WriteHeader(bw);
        WritePositions(bw);
        WriteProgram(bw);
        if(outputTools)
          WriteToolCND(bw);
        
        bw.close();
        // Runs after the job file is closed, so the log is written only once every section has
        // been output.
        WriteRRSLog(LogFileName);
    
      }
      catch(IOException e) {
        // Failures are passed on, so a broken run stops with its error.
        throw new UncheckedIOException(e);
      }
  }

  /**
   * Expects at least two arguments, the program file and the property file, or reading
   * parameters[1] throws ArrayIndexOutOfBoundsException; the third, the log path, is optional.
   */
  public static void main(String[] parameters) throws NumberFormatException {
    String outputFileName;
    String inputFileName;
    String logFileName=null;

    outputFileName = parameters[0];
    inputFileName = parameters[1];
    if(parameters.length>=3)
      logFileName = parameters[2];
 
    new motomandressup(outputFileName, inputFileName, logFileName);
  }

  /**
   * Writes a fixed banner block at the very top of the output.
   */
  public void WriteVersion(BufferedWriter bw) {
    try {
      bw.write("VERSION INFO START\n");
      bw.write("SAMPLEWORKS LTD. NRL TEACH Motoman DRESSUP DOWNLOADER VERSION 5 RELEASE 18 SP4\n");
      bw.write("COPYRIGHT SAMPLEWORKS LTD. 1986-2008, ALL RIGHTS RESERVED\n");
      bw.write("VERSION INFO END\n");
    }
    catch(IOException e) {
      e.getMessage();
    }
  }

  public void WriteHeader(BufferedWriter bw) {
    try {
      bw.write("DATA FILE START " + m_ProgramName + ".jbi\n");
      bw.write("/JOB\n");
      bw.write("//NAME " + m_ProgramName + "\n");
      bw.write("//POS\n");
      // Position counts: robot positions, then moveCounter again if any rail axes exist, then
      // again if any end-of-arm or positioner axes exist, else zeros.
      bw.write("///NPOS " + moveCounter + ",");
      if(auxAxes>0)
          bw.write(moveCounter + ",");
      else
          bw.write("0,");
      if(extAxes>0 || posAxes>0)
          bw.write(moveCounter + ",");
      else
          bw.write("0,");
      bw.write("0,0,0\n");
      // A name such as "TOOL 3" gives tool 3 from its second space-separated token; any other name
      // gives its place in toolProfileList, or -1 when it is not listed.
      if ( Pattern.compile("TOOL \\d+").matcher(firstTool).find()){
          bw.write("///TOOL " + firstTool.split(" ")[1] + "\n");
      } else {
        bw.write("///TOOL "+ toolProfileList.indexOf(firstTool) + "\n");
      }
      bw.write("///POSTYPE PULSE\n");
      bw.write("///PULSE\n");
    }
    catch(IOException e) {
      e.getMessage();
    }
  }

  //write program lines
  public void WriteProgram(BufferedWriter bw){
    try {
      // HH is a 24-hour clock.
      SimpleDateFormat mrcDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");
      bw.write("//INST\n");
      // The stamp is the time of the run, not of the source program.
      bw.write("///DATE " + mrcDateFormat.format(new Date()) + "\n");
      bw.write("///ATTR " + header_attr + "\n");
      bw.write("///GROUP1 RB1\n");
      //write statements
      String line;
      // find() matches MOVL, MOVJ or MOVC followed by whitespace anywhere in the line, in any
      // case.
      Pattern p = Pattern.compile("MOV[LJC]\\s+", Pattern.CASE_INSENSITIVE);
      Matcher m;
      
      String[] lineParts = {"","",""};
      int iArc;
      
      for(int ii=0; ii< m_NRLProgram.size();ii++){
        line = (String) m_NRLProgram.get(ii);
        m = p.matcher(line);
        if( m.find()){
          // A move line needs at least three tokens, e.g. "MOVJ C00001 VJ=50.00" gives "MOVJ",
          // "C00001" and "VJ=50.00"; fewer tokens make lineParts[2] throw
          // ArrayIndexOutOfBoundsException.
          lineParts = line.split("[ \\t]+",3);//seperate line with extra tabs or spaces
          bw.write(lineParts[0]+" "+lineParts[1]);
          if ( auxAxes+extAxes+posAxes>0){
            // substring(1) drops the first character of the position tag, so "C00001" with rail
            // axes adds " BC00001", matching the BC positions WritePositions writes.
            if ( auxAxes>0)
                bw.write(" BC" + lineParts[1].substring(1)) ;
            if ( extAxes>0 || posAxes>0)
                bw.write(" EC" + lineParts[1].substring(1)) ;
          }
          //Arc position
          iArc = lineParts[2].indexOf("ARCO");
          // If "ARCO" appears after the start of the rest, the text from it moves to its own line,
          // e.g. "V=100 ARCON" becomes " V=100 " then "ARCON"; at index 0 the rest stays whole.
          if(iArc > 0){
            bw.write(" " + lineParts[2].substring(0,iArc) + "\n");
            bw.write(lineParts[2].substring(iArc) + "\n");
          } else {
            bw.write(" " + lineParts[2] + "\n");
          }
          
        } else {//check if it is TASK statement
          // Task start and end markers are dropped; every other non-move line is copied as is.
          if(line.startsWith(sTsk))
            ;
          else {
            if(line.startsWith(eTsk))
              ;
            else
              bw.write(line +"\n");
          }
        }
      }
      //write motoman program ending statements
      bw.write("END\n");
      bw.write("DATA FILE END\n");

    }catch(IOException e) {
      e.getMessage();
    }
  }

  /**
   * Writes the job's pulse positions, one pass for robot joints and one more each for rail axes
   * and for end-of-arm and positioner axes. Each pass treats every ActivityName line as the start
   * of a block that runs to the next one. It gathers tag, register, type, joint values and tool
   * from that block and writes one line per tag not seen before in that pass.
   */
  public void WritePositions(BufferedWriter bw){
    String robotMotionActProperty = "DNBRobotMotionActivity.ActivityName:";
    String jointPosProperty = "DNBRobotMotionActivity.JointPosition:";
    String tagNameProperty = "DNBRobotMotionActivity.TagName:";
    String posTypeProperty = "DNBRobotMotionActivity@PosType:";
    String posRegProperty = "DNBRobotMotionActivity@PosReg:";
    String BTypeProperty = "DNBRobotMotionActivity@BType:";
    String ETypeProperty = "DNBRobotMotionActivity@EType:";
    String toolProfileProperty = "ToolProfile.ProfileName:";
    
    String tool = this.firstTool;
    String lastTool = this.firstTool;
    
    String propertyValue = "";
    String posReg = "";
    String posType = "";
    // Sized by numRobotJoints and not cleared between activities, so an activity without a
    // JointPosition line reuses the previous activity's values.
    String[] saAxisValues = new String[this.numRobotJoints]; // V5 joint values (all axes)
    String tagName = "";

    ArrayList tagsOutput = new ArrayList(1);
    boolean outputPos = false;
    String[] propertyComponents = {"",""};
    for(int ii=0; ii<this.numRobotJoints; ii++)
        saAxisValues[ii] = "";
    try{
      String currentLine;
      for ( int ii=0; ii<this.m_V5Properties.size( ); ii++){
        currentLine = (String) this.m_V5Properties.get ( ii );
        // Every stored property line must contain a colon, or propertyComponents[1] throws
        // ArrayIndexOutOfBoundsException.
        propertyComponents = currentLine.split( ":", 2 );
        propertyValue = propertyComponents[ 1 ];
        if (currentLine.startsWith(robotMotionActProperty)){
            outputPos = false;
            // Reset the tag name, position type and register for the current DNBRobotMotionActivity.
            tagName = "";
            posType = "";
            posReg = "";
            for ( ii=ii+1 ; (ii<this.m_V5Properties.size( ) ) &&
                !((String) this.m_V5Properties.get( ii )).
                startsWith ( robotMotionActProperty ); ii++ ){
                currentLine = (String) this.m_V5Properties.get( ii );
                propertyComponents = currentLine.split( ":", 2 );
                propertyValue = propertyComponents[ 1 ];
                
                // A repeated tag leaves outputPos false, so each tag is written once per pass even
                // if several activities share it.
                if (currentLine.startsWith(tagNameProperty)){
                    tagName = propertyValue;
                    if (tagsOutput.contains(tagName) == false) {
                        tagsOutput.add(tagName);
                        outputPos = true;
                    }
                }
                if (currentLine.startsWith(posRegProperty)){
                    posReg = propertyValue;
                }
                if (currentLine.startsWith(posTypeProperty)){
                    posType = propertyValue;
                }
                if (currentLine.startsWith(jointPosProperty)){
                    // Values are split on single spaces and the first numRobotJoints become pulses
                    // for DOFs 1 upward.
                    String[] values = propertyValue.split(" "); // numeric components of propertyValue string
                    double dJointVal; // value of current joint
                    for(int jj=0; jj<this.numRobotJoints; jj++){
                        dJointVal = Double.parseDouble(values[jj]);
                        saAxisValues[jj] = JointToEncoderConversion( jj+1, dJointVal ) ;
                    }
                }
                
                // The tool keeps its last value across activities, so it changes only where a
                // block names a new profile.
                if (currentLine.startsWith(toolProfileProperty)){
                    tool = propertyValue;
                }
            }
            // Without a tag name, the type and register join into one, e.g. type "P" and register
            // "5" give "P5".
            if(tagName.equals("") && !posType.equals("") && !posReg.equals("")) {
                tagName = posType + posReg;
                if (tagsOutput.contains(tagName) == false) {
                    tagsOutput.add(tagName);
                    outputPos = true;
                }
            }
            // Steps back one so the outer loop's increment lands on the next ActivityName line;
            // without it that activity would be skipped.
            ii = ii - 1;
            // Reads the first six entries, so at least six robot joints are assumed; a block
            // without a usable tag or values writes an error block naming its register.
            if(!tagName.equals("") &&
                !saAxisValues[0].equals("") && !saAxisValues[1].equals("") && !saAxisValues[2].equals("") &&
                !saAxisValues[3].equals("") && !saAxisValues[4].equals("") && !saAxisValues[5].equals("") ) {
                if ( outputPos ){
                    // A tool change line is written just before the first position that uses the
                    // new tool.
                    if(!tool.equals(lastTool)){
                      if ( Pattern.compile("TOOL \\d+").matcher(tool).find()){
                          bw.write("///TOOL " + tool.split(" ")[1] + "\n");
                      } else {
                          bw.write("///TOOL "+ toolProfileList.indexOf(tool) + "\n");
                      }
                      lastTool = tool;
                    }
                    bw.write(tagName + "=");
                    bw.write(saAxisValues[0]);
                    for(int jj=1; jj<this.numRobotJoints;jj++)
                        bw.write("," + saAxisValues[jj]);
                    bw.write("\n");
                }
            } else {
                bw.write("ERROR INFO START\n");
                bw.write("ERROR DOWNLOADING POSITION INDEX: " + posReg + "\n");
                bw.write("ERROR INFO END\n");
            }
        }
      }
      
      // Second pass for rail axes. Their values follow the robot joints in the JointPosition
      // line, so pulse conversion uses DOF numbers from numRobotJoints+1.
      if(auxAxes>0){
          // Rail positions are written under tool 0, and clearing tagsOutput lets each tag be
          // output again in this pass.
          bw.write("///TOOL 0\n");
          tagsOutput.clear();

          for ( int ii=0; ii<this.m_V5Properties.size( ); ii++){
              currentLine = (String) this.m_V5Properties.get ( ii );
              propertyComponents = currentLine.split( ":", 2 );
              propertyValue = propertyComponents[ 1 ];
              if (currentLine.startsWith(robotMotionActProperty)){
                  outputPos = false;
                  // Reset as in the first pass, so both passes pick the same activities.
                  tagName = "";
                  posType = "";
                  posReg = "";
                  for ( ii=ii+1 ; (ii<this.m_V5Properties.size( ) ) &&
                      !((String) this.m_V5Properties.get( ii )).
                      startsWith ( robotMotionActProperty ); ii++ ){
                      currentLine = (String) this.m_V5Properties.get( ii );
                      propertyComponents = currentLine.split( ":", 2 );
                      propertyValue = propertyComponents[ 1 ];
                      if (currentLine.startsWith(tagNameProperty)){
                          tagName = propertyValue;
                          if (tagsOutput.contains(tagName) == false) {
                              tagsOutput.add(tagName);
                              outputPos = true;
                          }
                      }
                      if (currentLine.startsWith(posRegProperty)){
                          posReg = propertyValue;
                      }
                      if (currentLine.startsWith(posTypeProperty)){
                          posType = propertyValue;
                      }
                      if (currentLine.startsWith(jointPosProperty)){
                          String[] values = propertyValue.split(" "); // numeric components of propertyValue string
                          double dJointVal; // value of current joint
                          for(int jj=0; jj<auxAxes; jj++){
                              dJointVal = Double.parseDouble(values[jj+numRobotJoints]);
                              // Rail values overwrite the first auxAxes slots of saAxisValues,
                              // which holds the robot values from the first pass until then.
                              saAxisValues[jj] = JointToEncoderConversion( jj+1+numRobotJoints, dJointVal ) ;
                          }
                      }
                  }
                  // The same fallback tag as in the first pass.
                  if(tagName.equals("") && !posType.equals("") && !posReg.equals("") &&
                      tagsOutput.contains(posType + posReg) == false) {
                      tagsOutput.add(posType + posReg);
                      outputPos = true;
                  }
                  ii = ii - 1;
                  // This pass needs only a register, since the line is named "BC" plus the
                  // register.
                  if(!posReg.equals("")) {
                    if( outputPos ){
                      bw.write("BC" + posReg + "=");
                      bw.write(saAxisValues[0]);
                      for(int jj=1; jj<auxAxes;jj++)
                          bw.write("," + saAxisValues[jj]);
                      bw.write("\n");
                    }
                  } else {
                      bw.write("ERROR INFO START\n");
                      bw.write("ERROR DOWNLOADING POSITION INDEX: " + posReg + "\n");
                      bw.write("ERROR INFO END\n");
                  }
              }
          }
      }
      if(extAxes+posAxes>0){
          // Writes tool 0 here only if the rail pass has not already done so.
          if(auxAxes==0)
              bw.write("///TOOL 0\n");
          tagsOutput.clear();

          for ( int ii=0; ii<this.m_V5Properties.size( ); ii++){
              currentLine = (String) this.m_V5Properties.get ( ii );
              propertyComponents = currentLine.split( ":", 2 );
              propertyValue = propertyComponents[ 1 ];
              if (currentLine.startsWith(robotMotionActProperty)){
                  outputPos = false;
                  // Reset as in the first pass, so both passes pick the same activities.
                  tagName = "";
                  posType = "";
                  posReg = "";
                  for ( ii=ii+1 ; (ii<this.m_V5Properties.size( ) ) &&
                      !((String) this.m_V5Properties.get( ii )).
                      startsWith ( robotMotionActProperty ); ii++ ){
                      currentLine = (String) this.m_V5Properties.get( ii );
                      propertyComponents = currentLine.split( ":", 2 );
                      propertyValue = propertyComponents[ 1 ];
                      if (currentLine.startsWith(tagNameProperty)){
                          tagName = propertyValue;
                          if (tagsOutput.contains(tagName) == false) {
                              tagsOutput.add(tagName);
                              outputPos = true;
                          }
                      }
                      if (currentLine.startsWith(posRegProperty)){
                          posReg = propertyValue;
                      }
                      if (currentLine.startsWith(posTypeProperty)){
                          posType = propertyValue;
                      }
                      if (currentLine.startsWith(jointPosProperty)){
                          String[] values = propertyValue.split(" "); // numeric components of propertyValue string
                          double dJointVal; // value of current joint
                          for(int jj=0; jj<extAxes+posAxes; jj++){
                              // External and positioner values follow the rail values, so their
                              // offset is numRobotJoints plus auxAxes.
                              dJointVal = Double.parseDouble(values[jj+numRobotJoints+auxAxes]);
                              saAxisValues[jj] = JointToEncoderConversion( jj+1+numRobotJoints+auxAxes, dJointVal ) ;
                          }
                      }
                  }
                  // The same fallback tag as in the first pass.
                  if(tagName.equals("") && !posType.equals("") && !posReg.equals("") &&
                      tagsOutput.contains(posType + posReg) == false) {
                      tagsOutput.add(posType + posReg);
                      outputPos = true;
                  }
                  ii = ii - 1;
                  if(!posReg.equals("")) {
                    if( outputPos ){
                      // Named "EC" plus the register, matching the EC references WriteProgram adds
                      // to move lines.
                      bw.write("EC" + posReg + "=");
                      bw.write(saAxisValues[0]);
                      for(int jj=1; jj<extAxes+posAxes;jj++)
                          bw.write("," + saAxisValues[jj]);
                      bw.write("\n");
                    }
                  } else {
                      bw.write("ERROR INFO START\n");
                      bw.write("ERROR DOWNLOADING POSITION INDEX: " + posReg + "\n");
                      bw.write("ERROR INFO END\n");
                  }
              }
          }
      }
    } catch(IOException e) {
      e.getMessage();
    }
  }

  /**
   * Builds a condition block for 24 tool slots. Slots start as "TOOL n" with zero values and are
   * filled from ToolProfile properties whose name gives the slot number. Each slot then prints its
   * name, position, centroid, mass and, above position level 0, inertia.
   */
  public void WriteToolCND(BufferedWriter bw){
    String toolProfileName = "ToolProfile.ProfileName:";
    String toolProfilePosition = "ToolProfile.CartesianPosition:";
    String toolProfileMass = "ToolProfile.ToolMass:";
    String toolProfileCentroid = "ToolProfile.ToolCentroid:";
    String toolProfileInertia = "ToolProfile.ToolInertia:";
    String[] propertyComponents = {"",""};
    String propertyValue = "";
    ArrayList toolList = new ArrayList(24);
    ArrayList toolPosList = new ArrayList(24);
    ArrayList toolMassList = new ArrayList(24);
    ArrayList toolCentroidList = new ArrayList(24);
    ArrayList toolInertiaList = new ArrayList(24);
    int toolNum = 0;
    boolean newTool = false;
    // Marks slots already filled, so the first complete profile for a slot wins and later
    // duplicates are ignored.
    boolean [] toolListSet = new boolean[24];
    for ( int ii=0; ii<toolListSet.length; ii++)
      toolListSet[ii] = false;
    String[] tmpStr6 = {"0","0","0","0","0","0"};
    String[] tmpStr3 = {"0","0","0"};
    
    for ( int ii=0; ii<24; ii++){
      toolList.add(ii,"TOOL "+ii);
      // The default arrays are shared by all slots but never changed, because set replaces a
      // slot's entry rather than editing it.
      toolPosList.add(ii,tmpStr6);
      toolCentroidList.add(ii,tmpStr3);
      toolMassList.add(ii,"0");
      toolInertiaList.add(ii,tmpStr6);
    }
    
    for ( int ii=0; ii < this.m_V5Properties.size() ; ii++){
      String line = (String) this.m_V5Properties.get ( ii );
      propertyComponents = line.split( ":", 2 );
      propertyValue = propertyComponents[ 1 ];

      if(line.startsWith(toolProfileName)){
        // A name such as "TOOL 2" selects slot 2; the number must be 0 to 23 or the array access
        // throws ArrayIndexOutOfBoundsException.
        toolNum = Integer.parseInt(propertyValue.split(" ")[1]);
        if( !toolListSet[toolNum] ){
          toolList.set(toolNum,propertyValue);
          newTool = true;
        }
      }
      // Values are taken only while a new profile is open, so they must follow their ProfileName
      // line.
      if(newTool && line.startsWith(toolProfilePosition)){
        toolPosList.set( toolNum, propertyValue.split(" ") );
      }
      if(newTool && line.startsWith(toolProfileMass)){
        toolMassList.set( toolNum, propertyValue );
      }
      if(newTool && line.startsWith(toolProfileCentroid)){
        toolCentroidList.set( toolNum, propertyValue.split(" ") );
      }
      if(newTool && line.startsWith(toolProfileInertia)){
        toolInertiaList.set( toolNum, propertyValue.split(" ") );
        // The inertia line closes the profile, so it must come after the position, mass and
        // centroid lines.
        toolListSet[toolNum] = true;
        newTool = false;
      }
    }
    DecimalFormat format2d = new DecimalFormat("0.00");
    DecimalFormat format3d = new DecimalFormat("0.000");
    try{
    bw.write("DATA FILE START TOOL.CND\n");
    // All 24 slots are written, including those with no profile, which keep zero values.
    for ( int ii=0; ii < toolList.size(); ii++){
      bw.write("//"+ toolList.get(ii) + "\n");
      bw.write("///NAME "+ toolList.get(ii) + "\n");
    
      String[] sXYZWPR = (String[]) toolPosList.get(ii);
      // The first three position values are scaled by 1000 and printed with three decimals, e.g.
      // "0.125" gives 125.000; the angles print with two.
      double x = Double.parseDouble(sXYZWPR[0]) * 1000.;
      double y = Double.parseDouble(sXYZWPR[1]) * 1000.;
      double z = Double.parseDouble(sXYZWPR[2]) * 1000.;
      double w = Double.parseDouble(sXYZWPR[3]);
      double p = Double.parseDouble(sXYZWPR[4]);
      double r = Double.parseDouble(sXYZWPR[5]);
      bw.write(format3d.format(x) + ',' + format3d.format(y) + ',' + format3d.format(z) + ',');
      bw.write(format2d.format(w) + ',' + format2d.format(p) + ',' + format2d.format(r) + "\n");
    
      //ToolProfile.ToolCentroid:
      sXYZWPR = (String[]) toolCentroidList.get(ii);
      x = Double.parseDouble(sXYZWPR[0]) * 1000.;
      y = Double.parseDouble(sXYZWPR[1]) * 1000.;
      z = Double.parseDouble(sXYZWPR[2]) * 1000.;
      bw.write(format3d.format(x) + ',' + format3d.format(y) + ',' + format3d.format(z) + "\n");
      //ToolProfile.ToolMass:
      bw.write(format3d.format(Double.parseDouble((String) toolMassList.get(ii))) + "\n");
      if( xrc_pl > 0 ){//write inertia only if Position Level is greater than 0
        //ToolProfile.ToolInertia:
        sXYZWPR = (String[]) toolInertiaList.get(ii);
        x = Double.parseDouble(sXYZWPR[0]);
        y = Double.parseDouble(sXYZWPR[1]);
        z = Double.parseDouble(sXYZWPR[2]);
        bw.write(format3d.format(x) + ',' + format3d.format(y) + ',' + format3d.format(z) + "\n");
        // A fixed "0,0" line follows the inertia values in each slot.
        bw.write("0,0\n");
      }
    }
    bw.write("DATA FILE END\n");
    }
    catch(IOException e) {
      e.getMessage();
    }
  }
  
  // @param iDOFnumber indicates the degree of freedom (primary axes first)
  // @param dJointVal joint value
  // @return value in pulse unit

  public String JointToEncoderConversion (int iDOFnumber, double dJointVal){
      double dval = 0.;
      // iDOFnumber is 1-based; e.g. a rotational DOF with resolution 1000 and zero 10 at 90 gives
      // 90*1000/360+10 = 260, and a translational DOF with resolution 400 and zero 0 at 0.25 gives
      // 100000. Other types keep dval at 0.
      if ( jointType[iDOFnumber-1].equals("Rotational"))
        dval = dJointVal * resolution[iDOFnumber-1] / 360. + zeroOffset[iDOFnumber-1];
      else if ( jointType[iDOFnumber-1].equals("Translational"))
        dval = dJointVal * resolution[iDOFnumber-1] * 1000. + zeroOffset[iDOFnumber-1];
      
      // Adding 0.5 and taking the floor rounds half up, so -2.7 gives -3.
      int iVal = (int) Math.floor(dval+0.5);
      // An undefined resolution or offset makes dval NaN, and casting NaN to int gives 0, so the
      // result is "0".
      return String.valueOf(iVal);
  }

  /**
   * Does nothing without a log path; otherwise it replaces the log with one entry linking the job
   * file to its name.
   */
  public void WriteRRSLog(String rrsLogFileName) {
    if (rrsLogFileName == null)
        return;
    File f=new File(rrsLogFileName);
    // A bare log name lies in the working directory.
    String vrcDir = f.getParent() == null ? "." : f.getParent();
    try {
        // Written as UTF-8 with CRLF line ends and overwriting any earlier log.
        BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(rrsLogFileName, false), "UTF-8"));
        bw.write("[VRC_PROGRAM]\r\n");
        // With log "out/run.log" and program name "JOB1" the entry is "out" + separator +
        // "JOB1.jbi=JOB1".
        bw.write(vrcDir+File.separator+m_ProgramName + ".jbi=" + m_ProgramName + "\r\n");
        bw.close();
    } catch(IOException e) {
        throw new UncheckedIOException(e);
    }
  }
}
