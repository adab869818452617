/*
 * JUnit tests for a JavaFX stopwatch window. The toolkit starts once, and each test builds a fresh
 * stage and captures System.out. Every UI read or write goes through fx(), which runs on the FX
 * thread and blocks the test thread. Buttons are found by the ids bt0 to bt5 and fired. The texts
 * of root children 3 to 13 are parsed back into milliseconds.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

//ウィンドウを開き、ボタンやメニューをfire()して表示を読む
class My_AppTest {
  static final String DASH="------------------";
  /**
   * Minutes are either a space plus one digit or two or more digits, followed by seconds with
   * three decimals, so " 1:02.345" gives the groups " 1" and "02.345".
   */
  static final Pattern TIME=Pattern.compile("( \\d|\\d\\d+):(\\d\\d\\.\\d{3})");
  /**
   * Group 1 is the name, groups 2 and 3 are the lap, and groups 4 and 5 are the total time.
   */
  static final Pattern LAP=Pattern.compile("「(.*)」 ラップ - "+TIME+"    タイム - "+TIME);
  private Stage st;
  /**
   * Collects what the app prints; the tests search it for status messages.
   */
  private ByteArrayOutputStream out=new ByteArrayOutputStream();
  private PrintStream sysout=System.out;

  @BeforeAll
  static void boot() throws Exception{
    CountDownLatch l=new CountDownLatch(1);
    // The latch makes the test wait until the toolkit is ready before any runLater call.
    Platform.startup(l::countDown);
    l.await();
    // Without this, closing each test's only stage could end the FX runtime, and later runLater
    // tasks would never run.
    Platform.setImplicitExit(false);
  }

  @BeforeEach
  void open() throws Exception{
    // Autoflush makes each print visible at once, and UTF-8 matches the decoding in out().
    System.setOut(new PrintStream(out,true,"UTF-8"));
    st=fx(()->{Stage s=new Stage(); new My_App().start(s); return s;});
    Thread.sleep(100);
  }

  @AfterEach
  void close() throws Exception{
    System.setOut(sysout);
    fx(()->{st.close(); return null;});
  }

  /**
   * Exceptions thrown by c arrive wrapped in an ExecutionException; a task still running after
   * five seconds raises a TimeoutException.
   */
  static <T> T fx(Callable<T> c) throws Exception{
    FutureTask<T> t=new FutureTask<>(c);
    Platform.runLater(t);
    return t.get(5,TimeUnit.SECONDS);
  }

  String out() throws Exception{ return out.toString("UTF-8"); }
  VBox root(){ return (VBox)st.getScene().getRoot(); }
  Button bt(int i){ return (Button)st.getScene().lookup("#bt"+i); }
  void fire(int i) throws Exception{ fx(()->{bt(i).fire(); return null;}); }
  void name(String s) throws Exception{ fx(()->{((TextField)st.getScene().lookup("#textfield")).setText(s); return null;}); }
  String text(int child) throws Exception{ return fx(()->((Label)root().getChildren().get(child)).getText()); }
  /**
   * Lap rows start at root child 4, so row 0 is the newest lap.
   */
  String lap(int i) throws Exception{ return text(4+i); }

  //有効なボタンを"1"、無効を"0"としてbt0からbt5まで並べる
  String on() throws Exception{
    return fx(()->{
      String s="";
      for(int i=0;i<6;i++) s+=bt(i).isDisabled()?"0":"1";
      return s;
    });
  }

  /**
   * For " 1" and "02.345" this gives 60000 + 2345 = 62345. Rounding absorbs binary error in values
   * like 2.345*1000.
   */
  static long ms(String m,String s){ return Long.parseLong(m.trim())*60000+Math.round(Double.parseDouble(s)*1000); }

  static Matcher match(Pattern p,String s){
    Matcher m=p.matcher(s);
    // The text itself is the failure message, so a mismatch shows the offending string.
    assertTrue(m.matches(),s);
    return m;
  }

  long time() throws Exception{
    Matcher m=match(TIME,text(3));
    return ms(m.group(1),m.group(2));
  }

  long lapMs(int i) throws Exception{
    Matcher m=match(LAP,lap(i));
    return ms(m.group(2),m.group(3));
  }

  @Test
  void opensWindow() throws Exception{
    assertTrue(st.isShowing());
    assertEquals("ストップウォッチ",st.getTitle());
    assertNotNull(st.getScene().lookup("#textfield"));
    for(int i=0;i<4;i++){
      Image im=((ImageView)bt(i).getGraphic()).getImage();
      assertFalse(im.isError());
      assertTrue(im.getWidth()>0);
    }
    // Only bt0 and bt2 are enabled.
    assertEquals("101000",on());
    assertEquals("0:00.000",text(3).trim());
    for(int i=0;i<10;i++) assertEquals(DASH,lap(i));
    Thread.sleep(100);
    // After a pause the display still reads zero, so the timer has not started by itself.
    assertEquals(0,time());
  }

  @Test
  void startCounts() throws Exception{
    fire(0);
    assertTrue(out().contains("初期状態から開始。"));
    assertEquals("010100",on());
    long a=time();
    Thread.sleep(300);
    long b=time();
    // The 250 floor leaves slack below the 300 ms sleep for timer granularity.
    assertTrue(b>a && b>=250,a+" "+b);
  }

  @Test
  void stopHolds() throws Exception{
    fire(0);
    Thread.sleep(200);
    fire(1);
    Matcher m=Pattern.compile("(\\d+)で停止。").matcher(out());
    assertTrue(m.find(),out());
    long stop=Long.parseLong(m.group(1));
    assertTrue(stop>=200,""+stop);
    assertEquals("101000",on());
    Thread.sleep(100);
    // The printed stop value must equal the display, and it must stay frozen across two pauses.
    assertEquals(stop,time());
    Thread.sleep(100);
    assertEquals(stop,time());
  }

  @Test
  void resumeGoesOnFromStop() throws Exception{
    fire(0);
    Thread.sleep(300);
    fire(1);
    Thread.sleep(500);
    long stop=time();
    fire(0);
    Thread.sleep(50);
    long t=time();
    // The upper bound shows that the 500 ms spent stopped is not counted.
    assertTrue(t>=stop && t<stop+500,stop+" "+t);
  }

  @Test
  void resetZeroesAndKeepsLaps() throws Exception{
    name("a");
    fire(0);
    Thread.sleep(100);
    // The order is lap, stop, then reset, so the lap row must survive the reset.
    fire(3);
    fire(1);
    fire(2);
    Thread.sleep(100);
    assertEquals(0,time());
    assertTrue(lap(0).startsWith("「a」"),lap(0));
    assertEquals("101011",on());
  }

  @Test
  void lapTakesNamedRow() throws Exception{
    name("太郎");
    fire(0);
    Thread.sleep(300);
    fire(3);
    Matcher m=match(LAP,lap(0));
    assertEquals("太郎",m.group(1));
    long l=ms(m.group(2),m.group(3));
    assertTrue(l>=300,""+l);
    assertTrue(out().contains("「太郎」のラップは"+l+"です。"),out());
    assertTrue(ms(m.group(4),m.group(5))<=l);
    assertEquals(DASH,lap(1));
    assertEquals("010111",on());
    //次のラップは前のラップから測る
    Thread.sleep(100);
    fire(3);
    long l2=lapMs(0);
    assertTrue(l2>=100 && l2<400,""+l2);
    // The earlier lap moves down to row 1 with its value unchanged.
    assertEquals(l,lapMs(1));
  }

  @Test
  void lapListShiftsDropsAndDeletes() throws Exception{
    fire(0);
    // Eleven laps go into ten rows, so row i holds name 10-i and lap "0" falls off.
    for(int i=0;i<11;i++){
      name(""+i);
      fire(3);
    }
    for(int i=0;i<10;i++) assertTrue(lap(i).startsWith("「"+(10-i)+"」"),lap(i));
    fire(4);
    // Deleting removes the newest lap, "10", and the rows below move up.
    for(int i=0;i<9;i++) assertTrue(lap(i).startsWith("「"+(9-i)+"」"),lap(i));
    assertEquals(DASH,lap(9));
    assertEquals("010101",on());
  }

  @Test
  void deleteNewestLapGivesItsTimeToTheNext() throws Exception{
    fire(0);
    name("a");
    fire(3);
    Thread.sleep(300);
    name("b");
    fire(3);
    fire(4);
    assertTrue(lap(0).startsWith("「a」"),lap(0));
    assertEquals(DASH,lap(1));
    assertTrue(bt(4).isDisabled());
    Thread.sleep(100);
    name("c");
    fire(3);
    // Once b is deleted, c is measured from a, so it covers about 300 + 100 ms.
    assertTrue(lapMs(0)>=400,lap(0));
    assertTrue(lap(1).startsWith("「a」"),lap(1));
  }

  @Test
  void clearAllLaps() throws Exception{
    fire(0);
    Thread.sleep(300);
    fire(3);
    fire(5);
    for(int i=0;i<10;i++) assertEquals(DASH,lap(i));
    assertEquals("010100",on());
    Thread.sleep(100);
    fire(3);
    // With all laps cleared, the next lap counts from the start, about 300 + 100 ms.
    assertTrue(lapMs(0)>=400,lap(0));
  }

  @Test
  void colourFromContextMenu() throws Exception{
    ContextMenu cm=((Label)root().getChildren().get(3)).getContextMenu();
    String[] names={"ブルー","オレンジ","ダーク","シンプル"};
    Color[] cs={Color.AQUA,Color.SANDYBROWN,Color.GRAY,Color.GHOSTWHITE};
    for(int i=0;i<names.length;i++){
      String n=names[i];
      fx(()->{
        // Fires every item whose text matches, not just the first.
        for(MenuItem mi:cm.getItems()) if(mi.getText().equals(n)) mi.fire();
        return null;
      });
      assertEquals(cs[i],st.getScene().getFill());
    }
  }

  //ウィンドウを閉じた後、JVMの終了を妨げるスレッドを残さない
  @Test
  void closingLeavesNoThreadHoldingTheJvm() throws Exception{
    // Snapshot of live threads, so that only threads created by opening and closing a window are
    // checked.
    Set<Thread> before=new HashSet<>(Thread.getAllStackTraces().keySet());
    fx(()->{Stage s=new Stage(); new My_App().start(s); s.close(); return null;});
    Thread.sleep(100);
    for(Thread t:Thread.getAllStackTraces().keySet()){
      // Any new thread that is still alive must be a daemon, or it would keep the JVM from
      // exiting.
      if(!before.contains(t) && t.isAlive()) assertTrue(t.isDaemon(),t.getName());
    }
  }
}
