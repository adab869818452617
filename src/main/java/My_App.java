/*
 * A JavaFX stopwatch window. `start` builds a drawn title, a name field, a grid of six buttons, a
 * large time label with a background-colour context menu and ten lap rows, then starts a daemon
 * `Timer`. Every 16 ms the timer task passes a `Runnable` to the JavaFX thread, which shows
 * elapsed time according to the shared `state` field. One handler dispatches on the clicked
 * button's id to change state, timestamps, enabled buttons and lap rows; a second recolours the
 * scene from the chosen menu item's id. Timer ticks reach the shared fields only through
 * `Platform.runLater`.
 */
import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.stage.Stage;

public class My_App extends Application{
  private TextField tf;
  private Button bt0,bt1,bt2,bt3,bt4,bt5;
  private Label time_l;
  private int state;//0:初期状態 1:カウント中 2:ストップ中
  /**
   * In state 1, `System.currentTimeMillis()` minus this value is the elapsed time; on resume it is
   * back-dated by `stop_time` so paused time is not counted.
   */
  private long start_time=0;
  private long lap_time=0;
  /**
   * Elapsed time at the previous lap mark; each new lap is measured from it.
   */
  private long last_laptime=0;
  private long current_time=0;
  /**
   * Elapsed milliseconds frozen at the last stop; displayed in state 2 and used to resume.
   */
  private long stop_time=0;
  private Timer tm;
  /**
   * Ten lap rows with the newest at index 0; a new lap pushes the oldest off the end.
   */
  private Label[] lap;
  private Scene scene;
  
  public void start(Stage primaryStage) throws Exception{
    //canvasでタイトルを描画
    Canvas canvas=new Canvas(200,70);
    GraphicsContext g=canvas.getGraphicsContext2D();
    
    g.setFill(Color.LIGHTGREEN);
    g.fillOval(0,0,50,50);
    g.setFill(Color.GREENYELLOW);
    g.fillOval(30,30,25,25);
    g.setFill(Color.PERU);
    g.setFont(new Font(15));
    g.fillText("己の限界を超えて行け。", 12, 25);
    g.setFill(Color.AQUA);
    g.setFont(new Font(10));
    g.fillText("全国ストップウォッチ協会",60,45 );
    
    //4種類のcontextMenu作成
    ContextMenu cm=new ContextMenu();
    MenuItem cmi1=new MenuItem("シンプル");
    MenuItem cmi2=new MenuItem("ブルー");
    MenuItem cmi3=new MenuItem("オレンジ");
    MenuItem cmi4=new MenuItem("ダーク");
    cmi1.setId("simple");
    cmi2.setId("blue");
    cmi3.setId("orange");
    cmi4.setId("dark");
    ObservableList<MenuItem> mis=cm.getItems();
    mis.add(cmi1);
    mis.add(cmi2);
    mis.add(cmi3);
    mis.add(cmi4);
    
    //bt0:スタート、bt1:ストップ、bt2:リセット、bt3:ラップを押下するイベントハンドラ
    //bt4:1ラップ消去、bt5:全ラップ消去
    bt0=new Button("スタート");
    bt1=new Button("ストップ");
    bt2=new Button("リセット");
    bt3=new Button("ラップ");
    bt4=new Button("１ラップ消去");
    bt5=new Button("ラップ抹消");
    bt0.setGraphic(new ImageView("photo0.jpg"));
    bt1.setGraphic(new ImageView("photo1.jpg"));
    bt2.setGraphic(new ImageView("photo2.jpg"));
    bt3.setGraphic(new ImageView("photo3.jpg"));
    bt0.setId("bt0");
    bt1.setId("bt1");
    bt2.setId("bt2");
    bt3.setId("bt3");
    bt4.setId("bt4");
    bt5.setId("bt5");
    bt0.setContentDisplay(ContentDisplay.TOP);
    bt1.setContentDisplay(ContentDisplay.TOP);
    bt2.setContentDisplay(ContentDisplay.TOP);
    bt3.setContentDisplay(ContentDisplay.TOP);
    //カウント中はbt0、bt2を、それ以外の場合はbt1、bt3を無効にする。
    //ラップ後のラップ消去、ラップ抹消が有効
    bt0.setDisable(false);
    // Matches state 0: only start and reset are usable, and the lap-delete buttons stay off until
    // a lap exists.
    bt1.setDisable(true);
    bt2.setDisable(false);
    bt3.setDisable(true);
    bt4.setDisable(true);
    bt5.setDisable(true);
    
    // One handler serves all six buttons and tells them apart by the ids set above, so ids and the
    // strings in `handle` must match.
    MyEventHandler meh=new MyEventHandler();
    bt0.addEventHandler(ActionEvent.ANY, meh);
    bt1.addEventHandler(ActionEvent.ANY, meh);
    bt2.addEventHandler(ActionEvent.ANY, meh);
    bt3.addEventHandler(ActionEvent.ANY, meh);
    bt4.addEventHandler(ActionEvent.ANY, meh);
    bt5.addEventHandler(ActionEvent.ANY, meh);
   
    MyEventHandler2 meh2=new MyEventHandler2();
    // The event target is the clicked `MenuItem`, whose id selects the colour.
    cm.addEventHandler(ActionEvent.ANY, meh2);
    
    //測定者のnameをタイピングするラベルとテキストフィールドを作成
    tf=new TextField();
    tf.setId("textfield");
    tf.setPromptText("ここに名前を入力。");
    Label label=new Label("名前");
    
    //測定されている時間を表示するラベル作成
    time_l=new Label("");
    Font f=new Font(42);
    time_l.setAlignment(Pos.CENTER_RIGHT);
    time_l.setFont(f);
    time_l.setPrefSize(300, 100);
    time_l.setBackground(new Background(new BackgroundFill(Color.WHITE, null, null)));
    // Right-clicking the time display opens the colour menu.
    time_l.setContextMenu(cm);

    //全ラップ表示
    lap=new Label[10];
    Font f2=new Font(12);
    for(int i=0;i<lap.length;i++){
      lap[i]=new Label("------------------");
      lap[i].setFont(f2);
    }
    
    //HBox hb:名前、tf
    HBox hb=new HBox();
    ObservableList<Node> hbox=hb.getChildren();
    hbox.add(label);
    hbox.add(tf);
    hb.setSpacing(10);

    //gd:ボタンを配置するグリッドパネル
    GridPane gd=new GridPane();
    gd.add(bt0, 0, 0);
    gd.add(bt1, 1, 0);
    gd.add(bt2, 2, 0);
    gd.add(bt3, 3, 0);
    gd.add(bt5, 2, 1);
    gd.add(bt4, 3, 1);
    gd.setPadding(new Insets(10));
    gd.setVgap(5);
    gd.setHgap(10);

    //vb:タイトル、hb、ボタン、時間、ラップすべてを配置
    VBox vb=new VBox();
    ObservableList<Node> vbox=vb.getChildren();
    vb.setBackground(null);
    vbox.add(canvas);
    vbox.add(hb);
    vbox.add(gd);
    vbox.add(time_l);
    for(int i=0;i<lap.length;i++){
      vbox.add(lap[i]);
    }
    vb.setPadding(new Insets(5));

    //ウィンドウへ設定
    scene=new Scene(vb);
    scene.setFill(Color.GHOSTWHITE);
    primaryStage.setScene(scene);
    primaryStage.setTitle("ストップウォッチ");
    //タイマーを仕掛けてカウント
    tm=new Timer(true);
    tm.schedule(new Timer_c(), 0, 16);//約60Hz
    primaryStage.show();
  }

  private class Timer_c extends TimerTask{
    public void run(){
      Platform.runLater(new Runnable_c());//JavaFXアプリケーションスレッドで表示を更新
    }
  }
  
  private class Runnable_c implements Runnable{
    @Override
    public void run() {
      // Runs on the JavaFX thread, so it reads the fields the button handler writes without racing
      // it.
      int min=0;
      if(state==0){
        current_time=0;//初期状態では時間は更新されない
      }else if(state==1){//状態1の場合、現在の時間をセット
        current_time=System.currentTimeMillis()-start_time;
      }else if(state==2){//状態2の場合、停止時の時間をセット
        current_time=stop_time;
      }
      
      //分に繰り上げる
      long t=current_time;
      // Splits milliseconds into minutes and remainder, e.g. 75250 gives min 1 and t 15250, shown
      // as " 1:15.250"; `%06.3f` zero-pads seconds, so 5.5 becomes "05.500".
      while(t>=60*1000){
        t=t-60*1000;
        min++;
      }
      time_l.setText(String.format("%2d:%06.3f", min,t/1000.0));      
    }
  }

  private class MyEventHandler implements EventHandler<ActionEvent>{
    @Override
    public void handle(ActionEvent event) {
      int min=0;
      // The cast assumes only `Button`s are registered with this handler.
      String str=((Button)event.getTarget()).getId();
      //0:初期状態 1:カウント中 2:ストップ中
      if(str.equals("bt0")){
        // From state 0 timing starts at zero; from state 2 it resumes, e.g. stopped at 5000 ms and
        // resumed at wall time T gives `start_time` = T-5000.
        if(state==0){
          start_time=System.currentTimeMillis();
          last_laptime=0;
          System.out.println("初期状態から開始。");
        }else if(state==2){
          start_time=System.currentTimeMillis()-stop_time;
        }
        state=1;     
        bt0.setDisable(true);
        bt1.setDisable(false);
        bt2.setDisable(true);
        bt3.setDisable(false);
      }else if(str.equals("bt1")){
        state=2;
        // The next tick sees state 2 and shows this frozen value.
        stop_time=System.currentTimeMillis()-start_time;
        bt0.setDisable(false);
        bt1.setDisable(true);
        bt2.setDisable(false);
        bt3.setDisable(true);
        System.out.println(stop_time+"で停止。");
      }else if(str.equals("bt2")){
        // Reset is only enabled while not counting; it clears timing values but leaves the lap
        // rows as they are.
        state=0;
        start_time=0;
        stop_time=0;
        lap_time=0;
        last_laptime=0;
      }else if(str.equals("bt3")){
        // Lap length is elapsed time minus the previous mark, e.g. elapsed 25000 with mark 10000
        // gives 15000.
        lap_time=System.currentTimeMillis()-start_time-last_laptime;
        last_laptime=System.currentTimeMillis()-start_time;
        System.out.println("「"+tf.getText()+"」のラップは"+lap_time+"です。");

        // Copies from the bottom up so each row is read before it is overwritten; the last row's
        // old text is dropped.
        for(int i=lap.length-2;i>=0;i--){
          lap[i+1].setText(lap[i].getText());
        }
        //分に繰り上げる
        long t=lap_time;
        while(t>=60*1000){
          t=t-60*1000;
          min++;
        }
        // The total comes from the label text, i.e. the value shown at the last tick, up to about
        // 16 ms old.
        lap[0].setText(String.format("「%s」 "+"ラップ - %2d:%06.3f"+"    タイム - %s", tf.getText(), min, (double)t/1000, time_l.getText()));      
        //１ラップ消去、ラップ抹消を選択可能にする。
        bt4.setDisable(false);
        bt5.setDisable(false);
      }else if(str.equals("bt4")){
        //１ラップ消去
        for(int i=1;i<lap.length;i++){
          // Shifts every row up, which removes the newest lap at index 0 and opens a blank row at
          // the end.
          lap[i-1].setText(lap[i].getText());
        }
        lap[lap.length-1].setText("------------------");
        // Moves the mark back to before the deleted lap, e.g. mark 25000 minus lap 15000 gives
        // 10000, so the next lap also covers the deleted span.
        last_laptime=last_laptime-lap_time;
        // Only one delete is allowed per lap, because `lap_time` holds just the newest lap's
        // length.
        bt4.setDisable(true);
      }else if(str.equals("bt5")){
        //全ラップ消去
        for(int i=0;i<lap.length;i++){
          lap[i].setText("------------------");
        }
        // With the mark at zero, the next lap is measured from the start of timing.
        last_laptime=0;
        bt4.setDisable(true);
        bt5.setDisable(true);
      }
    }
  }
  
  private class MyEventHandler2 implements EventHandler<ActionEvent>{
    @Override
    public void handle(ActionEvent event) {
      // The id picks the scene fill; an unmatched id leaves the colour unchanged.
      String str=((MenuItem)event.getTarget()).getId();
      if(str.equals("simple")){
        scene.setFill(Color.GHOSTWHITE);
      }else if(str.equals("blue")){
        scene.setFill(Color.AQUA);
      }else if(str.equals("orange")){
        scene.setFill(Color.SANDYBROWN);
      }else if(str.equals("dark")){
        scene.setFill(Color.GRAY);
      }
    }
  }
  
  /**
   * `launch` creates the `Application` instance and calls `start` on the JavaFX thread.
   */
  public static void main(String args[]){
    launch(args);
  }
}
