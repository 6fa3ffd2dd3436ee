/*
 * Tests that run motomandressup.main on a job text and a key:value robot description written to a
 * temporary folder, then read the rewritten job file back and compare its lines. The helpers robot
 * and move build the description text. run sets up the files and strips the varying date line.
 * positions cuts out the position section, so each test can check the pulse values computed from
 * joint angles, the extra-axis lines, the tool data section and the optional log. Errors that do
 * not stop the conversion are expected as ERROR INFO blocks in the output, while failing input is
 * expected to throw.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class motomandressupTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * The log test shows the job name still comes from the description's START TASK line, not from
   * this text's task name.
   */
  private static final String NRL = "START TASK: job\nMOVJ C00001 VJ=50.00\nEND TASK: job\n";

  // Six rotational joints at 10 pulses per degree with a zero offset of 5 pulses.
  private static String robot() {
    String s = "START TASK: my.long.job.name\n";
    // Each joint gets 3600 pulses and zero 5, so an angle of 9 is expected as 9*10+5=95, and 360
    // as 3605.
    for (int ii = 1; ii <= 6; ii++)
      s += "RobotJoint." + ii + ":J" + ii + ",Rotational\nResourceParameter.PulseValue." + ii
          + ":3600\nResourceParameter.ZeroValue." + ii + ":5\n";
    return s;
  }

  private static String move(String tag, String reg, String joints) {
    // With a null tag, both the TagName and the PosType lines are left out, which the
    // bad-parameter test uses to cause a position error.
    return "DNBRobotMotionActivity.ActivityName:Move\n"
        + (tag == null ? "" : "DNBRobotMotionActivity.TagName:" + tag + "\nDNBRobotMotionActivity@PosType:C\n")
        + "DNBRobotMotionActivity@PosReg:" + reg + "\nDNBRobotMotionActivity.JointPosition:" + joints + "\n";
  }

  // Runs the program on the given texts and returns the job's lines without the clock's date.
  private List<String> run(String nrl, String v5, String log) throws Exception {
    // The job file is both input and output: main rewrites it in place, so it is read back from
    // the same path.
    File out = new File(tmp.getRoot(), "prog.nrl");
    File in = new File(tmp.getRoot(), "prog.v5");
    Files.writeString(out.toPath(), nrl);
    Files.writeString(in.toPath(), v5);
    // The third argument is the log path, and with null it is left out entirely.
    motomandressup.main(log == null ? new String[] {out.getPath(), in.getPath()}
        : new String[] {out.getPath(), in.getPath(), log});
    List<String> lines = new ArrayList<>(Files.readAllLines(out.toPath()));
    // The date line changes with each run, so it is dropped before comparing.
    lines.removeIf(l -> l.startsWith("///DATE "));
    return lines;
  }

  @Test
  public void convertsJob() throws Exception {
    // The task name my.long.job.name loses its dots and is cut to eight characters, giving
    // mylongjo. The blank line is not carried into the output, and the ARCON after MOVL is
    // expected on its own line.
    String nrl = "START TASK: my.long.job.name\nNOP\n\nMOVJ C00001 VJ=50.00\nMOVL C00002 V=100.0 ARCON\nEND TASK: my.long.job.name\n";
    // The second move repeats register 00001 with other joints, and only the first move's pulses
    // are expected for C00001. Each ToolProfile name shows up as a ///TOOL line before the
    // matching position.
    String v5 = robot() + "ResourceParameter.Header_Attr:SC,RW,RJ\n"
        + move("C00001", "00001", "9 18 27 36 45 90") + "ToolProfile.ProfileName:TOOL 1\n"
        + move("C00001", "00001", "1 1 1 1 1 1")
        + move("C00002", "00002", "-9 0 0 0 0 360") + "ToolProfile.ProfileName:TOOL 3\n";
    List<String> lines = run(nrl, v5, null);
    // Negative angles follow the same rule: -9 becomes -90+5=-85.
    assertEquals(Arrays.asList("DATA FILE START mylongjo.jbi", "/JOB", "//NAME mylongjo", "//POS",
        "///NPOS 3,0,0,0,0,0", "///TOOL 1", "///POSTYPE PULSE", "///PULSE",
        "C00001=95,185,275,365,455,905", "///TOOL 3", "C00002=-85,5,5,5,5,3605",
        "//INST", "///ATTR SC,RW,RJ", "///GROUP1 RB1", "NOP", "MOVJ C00001 VJ=50.00",
        "MOVL C00002 V=100.0 ", "ARCON", "END", "DATA FILE END"), lines.subList(4, lines.size()));
    // A copy of the untouched job text is left next to the output as NRLProgramFileOriginal.tmp.
    assertEquals(nrl, Files.readString(new File(tmp.getRoot(), "NRLProgramFileOriginal.tmp").toPath()));

    // OUTPUT and LOG given as bare names, in the working directory.
    File bare = new File("bare.nrl"), original = new File("NRLProgramFileOriginal.tmp"), log = new File("bare.log");
    try {
      Files.writeString(bare.toPath(), NRL);
      // Reuses the description file written by the first run.
      motomandressup.main(new String[] {"bare.nrl", new File(tmp.getRoot(), "prog.v5").getPath(), "bare.log"});
      assertTrue(Files.readAllLines(bare.toPath()).contains("C00001=95,185,275,365,455,905"));
      assertEquals(NRL, Files.readString(original.toPath()));
      // With a bare output name, the log entry uses "." plus the separator as its folder, and its
      // lines end in CRLF.
      assertEquals("[VRC_PROGRAM]\r\n." + File.separator + "mylongjo.jbi=mylongjo\r\n",
          Files.readString(log.toPath()));
    } finally {
      // These files sit in the working directory, not the temporary folder, so they are removed by
      // hand even when an assertion fails.
      bare.delete();
      original.delete();
      log.delete();
    }
  }

  // The position lines between the header and the instructions.
  private static List<String> positions(List<String> lines) {
    return lines.subList(lines.indexOf("///PULSE") + 1, lines.indexOf("//INST"));
  }

  @Test
  public void writesRailAxes() throws Exception {
    // A translational rail joint with 40 pulses and zero 0 turns 0.25 into 10000, that is
    // 0.25*1000*40.
    String v5 = robot() + "AuxJoint.7:Rail,Translational,RailTrackGantry\n"
        + "ResourceParameter.PulseValue.7:40\nResourceParameter.ZeroValue.7:0\n"
        + move("C00001", "00001", "0 0 0 0 0 0 0.25");
    List<String> lines = run(NRL, v5, null);
    // The second NPOS count becomes 1 for the rail.
    assertTrue(lines.contains("///NPOS 1,1,0,0,0,0"));
    // With no tool profile the tool line is ///TOOL 0, and the rail value goes into its own BC
    // position.
    assertEquals(Arrays.asList("C00001=5,5,5,5,5,5", "///TOOL 0", "BC00001=10000"), positions(lines));
    assertTrue(lines.contains("MOVJ C00001 BC00001 VJ=50.00"));
  }

  @Test
  public void writesExternalAndPositionerAxes() throws Exception {
    // Joint 7 has 1 pulse per degree, so 30 stays 30. Joint 8 has 2 pulses per degree and zero 10,
    // so 90 becomes 190.
    String v5 = robot() + "AuxJoint.7:Servo,Rotational,EndOfArmTooling\n"
        + "AuxJoint.8:Table,Rotational,WorkpiecePositioner\n"
        + "ResourceParameter.PulseValue.7:360\nResourceParameter.ZeroValue.7:0\n"
        + "ResourceParameter.PulseValue.8:720\nResourceParameter.ZeroValue.8:10\n"
        + move("C00001", "00001", "0 0 0 0 0 0 30 90");
    List<String> lines = run(NRL, v5, null);
    // For these axes the third NPOS count becomes 1, not the second.
    assertTrue(lines.contains("///NPOS 1,0,1,0,0,0"));
    assertEquals(Arrays.asList("C00001=5,5,5,5,5,5", "///TOOL 0", "EC00001=30,190"), positions(lines));
    assertTrue(lines.contains("MOVJ C00001 EC00001 VJ=50.00"));

    // A seven-joint robot with a rail and a positioner; the second move has no tag name, the third
    // no register.
    v5 = robot() + "RobotJoint.7:E,Rotational\nAuxJoint.8:Rail,Translational,RailTrackGantry\n"
        + "AuxJoint.9:Table,Rotational,WorkpiecePositioner\n"
        + "ResourceParameter.PulseValue.7:360\nResourceParameter.ZeroValue.7:0\n"
        + "ResourceParameter.PulseValue.8:40\nResourceParameter.ZeroValue.8:0\n"
        + "ResourceParameter.PulseValue.9:720\nResourceParameter.ZeroValue.9:10\n"
        + move("C00001", "00001", "0 0 0 0 0 0 30 0.25 90")
        + "DNBRobotMotionActivity.ActivityName:Move\nDNBRobotMotionActivity@PosType:C\n"
        + "DNBRobotMotionActivity@PosReg:00002\nDNBRobotMotionActivity.JointPosition:0 0 0 0 0 0 60 0.5 180\n"
        + "DNBRobotMotionActivity.ActivityName:Move\nDNBRobotMotionActivity.TagName:C00003\n"
        + "DNBRobotMotionActivity.JointPosition:0 0 0 0 0 0 90 1 0\n";
    // The third move has a tag but no register, so its C00003 line is still expected, while the BC
    // and EC groups each end with an error whose index is empty.
    List<String> error = Arrays.asList("ERROR INFO START", "ERROR DOWNLOADING POSITION INDEX: ", "ERROR INFO END");
    // The seventh robot joint has 1 pulse per degree, so 30, 60 and 90 appear unchanged as the
    // seventh value. C00002 comes from its register even though that move has no tag name.
    List<String> expected = new ArrayList<>(Arrays.asList("C00001=5,5,5,5,5,5,30", "C00002=5,5,5,5,5,5,60",
        "C00003=5,5,5,5,5,5,90", "///TOOL 0", "BC00001=10000", "BC00002=20000"));
    expected.addAll(error);
    // Positioner values are 90*2+10=190 and 180*2+10=370.
    expected.addAll(Arrays.asList("EC00001=190", "EC00002=370"));
    expected.addAll(error);
    assertEquals(expected, positions(run(NRL, v5, null)));
  }

  @Test
  public void writesToolFile() throws Exception {
    // Lengths are expected scaled by 1000 with three decimals, angles with two decimals, so 0.01
    // becomes 10.000 and 0.002 becomes 2.000.
    String tool = "ToolProfile.ProfileName:TOOL 2\nToolProfile.CartesianPosition:0.01 0 0.125 0 90 0\n"
        + "ToolProfile.ToolMass:2.5\nToolProfile.ToolCentroid:0 0.002 0.05\n"
        + "ToolProfile.ToolInertia:0.1 0.2 0.3\n";
    // OutputTools TRUE makes main also write a TOOL.CND section after the job.
    String v5 = robot() + "ResourceParameter.OutputTools:TRUE\n" + move("C00001", "00001", "0 0 0 0 0 0") + tool;
    List<String> lines = run(NRL, v5, null);
    List<String> cnd = lines.subList(lines.indexOf("DATA FILE START TOOL.CND"), lines.size());
    assertEquals(24, cnd.stream().filter(l -> l.startsWith("///NAME ")).count());
    assertEquals(Arrays.asList("//TOOL 2", "///NAME TOOL 2", "10.000,0.000,125.000,0.00,90.00,0.00",
        "0.000,2.000,50.000", "2.500", "//TOOL 3"), cnd.subList(11, 17));
    assertEquals("DATA FILE END", cnd.get(cnd.size() - 1));

    // With XRCPositionLevel 1, each tool block also carries an inertia line and a 0,0 line, so
    // TOOL 2's mass moves from index 15 to 19.
    lines = run(NRL, v5 + "ResourceParameter.XRCPositionLevel:1\n", null);
    cnd = lines.subList(lines.indexOf("DATA FILE START TOOL.CND"), lines.size());
    assertEquals(Arrays.asList("2.500", "0.100,0.200,0.300", "0,0", "//TOOL 3"), cnd.subList(19, 23));
  }

  @Test
  public void writesRrsLogOnlyWhenGiven() throws Exception {
    File log = new File(tmp.getRoot(), "rrs.log");
    run(NRL, robot() + move("C00001", "00001", "0 0 0 0 0 0"), log.getPath());
    // Given a full path, the log entry names the output's full folder.
    assertEquals("[VRC_PROGRAM]\r\n" + tmp.getRoot().getPath() + File.separator + "mylongjo.jbi=mylongjo\r\n",
        Files.readString(log.toPath()));
    assertTrue(log.delete());
    run(NRL, robot() + move("C00001", "00001", "0 0 0 0 0 0"), null);
    // Without a log argument, no log file is made.
    assertFalse(log.exists());
    // The deleted rrs.log is used as a folder here, so writing the log fails and surfaces as
    // UncheckedIOException.
    assertThrows(UncheckedIOException.class,
        () -> run(NRL, robot() + move("C00001", "00001", "0 0 0 0 0 0"), new File(log, "rrs.log").getPath()));
  }

  @Test
  public void reportsBadParametersAndStillWritesJob() throws Exception {
    // Dropping ZeroValue.3 leaves joint 3's offset at 0, so its angle of 0 is written as 0. A
    // PulseValue with index 0 is reported but is not fatal.
    String v5 = robot().replace("ResourceParameter.ZeroValue.3:5\n", "")
        + "ResourceParameter.PulseValue.0:3600\n"
        + move("C00001", "00001", "0 0 0 0 0 0") + move(null, "00007", "0 0 0 0 0 0");
    List<String> lines = run(NRL, v5, null);
    // Parameter errors are expected at the very top of the output, before the job header.
    assertEquals(Arrays.asList("ERROR INFO START", "Parameter PulseValue should start from 1.", "ERROR INFO END",
        "ERROR INFO START", "Parameter ZeroValue.3 is not defined.", "ERROR INFO END"), lines.subList(0, 6));
    // The untagged move on register 00007 is reported with that register in the position section,
    // and the job's instructions still follow.
    assertEquals(Arrays.asList("C00001=5,5,0,5,5,5", "ERROR INFO START",
        "ERROR DOWNLOADING POSITION INDEX: 00007", "ERROR INFO END"), positions(lines));
    assertEquals(Arrays.asList("MOVJ C00001 VJ=50.00", "END", "DATA FILE END"), lines.subList(lines.size() - 3, lines.size()));

    // Failures that stop the conversion are raised, not dropped.
    assertThrows(ArrayIndexOutOfBoundsException.class, () -> run(NRL, robot() + move("C00001", "00001", "0 0 0 0 0"), null));
    // A missing description file surfaces as UncheckedIOException.
    assertThrows(UncheckedIOException.class, () -> motomandressup.main(
        new String[] {new File(tmp.getRoot(), "prog.nrl").getPath(), new File(tmp.getRoot(), "none.v5").getPath()}));
  }
}
