/*
 * Cycles through text lines defined by applet parameters, fading each one in from the background
 * colour to its own colour and back out, then moving to the next. init reads the parameters
 * through initParam, prepares an off-screen buffer and starts a thread whose run loop draws one
 * frame into the buffer with onDraw, then repaints and sleeps for delay milliseconds; paint only
 * copies the buffer. entries is a flat vector with seven elements per line (text, size, colour,
 * position, style, target, URL or null), read at textIndex * 7 + offset. A click opens the
 * FadeAbout window, unless ABOUT is NONE, in which case it opens the current line's URL.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.net.URL;
import java.util.Vector;

public class FadeText extends Applet
                      implements Runnable,
                                 MouseListener{

  /**
   * Non-null while an About window exists; FadeAbout resets it through eraseAbout.
   */
  FadeAbout about ;

  boolean aboutFlag ;     // バージョン情報表示有無
  Vector  entries ;       // 表示データの格納
  /**
   * Equals the number of lines read, so entries holds count * 7 elements.
   */
  int     count ;         // 表示データの件数
  /**
   * Milliseconds between frames, from MSEC, default 10.
   */
  int     delay ;

  /**
   * Runs from 0 to 200: up to 100 the text brightens toward its colour, above 100 it fades back
   * toward the background.
   */
  int fadeStep ;          // 変化するステップ（ステータス）
  int textIndex ;
  int waitTime ;          // 表示切り替え時の待ち時間

  int  bgRed ;            // 背景色
  int  bgGreen ;
  int  bgBlue ;

  Image image ;           // 背景画像 
  Image imageBuffer ;
  Graphics graphicsBuffer ;

  /**
   * run keeps looping only while this still refers to its own thread; volatile makes the null
   * written by destroy visible to that thread.
   */
  volatile Thread thread ;
  Dimension dimension ;

  public void init() {

    dimension =  getSize() ;                              // サイズ取得
    count = initParam() ;                                 // パラメータ取得

    fadeStep = 1 ;                                        // 初期設定
    textIndex = 0 ;

    // The buffer keeps the size read at init, and all position calculations use that same
    // dimension.
    imageBuffer = createImage(dimension.width, dimension.height) ;
    graphicsBuffer = imageBuffer.getGraphics() ;
    backGround(graphicsBuffer) ;
    addMouseListener(this);

    thread = new Thread(this) ;                           // スレッド
    thread.start() ;
  }

  public void run() {
    while(thread == Thread.currentThread()){
      onDraw(graphicsBuffer) ;
      repaint() ;
      try{
        Thread.sleep(delay) ;
      }catch(Exception e){
      }
    }
  }

  // Ends the animation thread when the host leaves the page.
  public void destroy() {
    // The thread is copied before the field is cleared so it can still be interrupted; the
    // interrupt cuts a sleep short, and the loop check then fails.
    Thread ending = thread ;
    thread = null ;
    ending.interrupt() ;
  }

  /**
   * Skipping the default clear avoids flicker, since the buffer image covers the whole area
   * anyway.
   */
  public void update(Graphics g) {
    paint(g) ;
  }
  public void paint(Graphics g) {
    g.drawImage(imageBuffer, 0, 0, this) ;
  }

  /**
   * Draws one frame of the current line into g and advances fadeStep; after step 200 it moves to
   * the next line, wrapping to 0, clears the buffer and pauses.
   */
  public void onDraw(Graphics g) {
    if(count == 0) {          // 表示データなし
      return ;
    }
    // 変数の値を取得
    Color color = (Color)entries.elementAt(textIndex * 7 + 2) ;
    Point point = (Point)entries.elementAt(textIndex * 7 + 3) ;
    int   size = ((Integer)entries.elementAt(textIndex * 7 + 1)).intValue() ;
    int   style = ((Integer)entries.elementAt(textIndex * 7 + 4)).intValue() ;
    String text = (String)entries.elementAt(textIndex * 7) ;

    Font font = new Font("Serif", style, size) ;                  // フォント作成
    int  x ;
    int  y ;
    int  sw ;
    FontMetrics fm = g.getFontMetrics(font) ;
    sw = fm.stringWidth(text) ;                                   // 文字サイズ取得

    if(fadeStep == 0) {                                           // 背景計算
      backGround(g) ;
    }
    // Folds the step into a rise and fall: fadeStep 150 gives turnStep 50, the same mix as step
    // 50.
    int turnStep = fadeStep ;
    if(fadeStep > 100) {                                          // 一定値以上のとき
       turnStep = 200 - fadeStep ;                                // ステータス値を戻す
    }

    // 現在のステータス値の変化
    int workRed = (color.getRed()   - bgRed)   * turnStep / 100 + bgRed ;
    int workGreen = (color.getGreen() - bgGreen) * turnStep / 100 + bgGreen ;
    int workBlue = (color.getBlue()  - bgBlue)  * turnStep / 100 + bgBlue ;
    // Each channel is interpolated from background to text colour: with background red 0, text red
    // 255 and turnStep 50, red is 255 * 50 / 100 + 0 = 127.
    Color fadeColor = new Color(workRed, workGreen, workBlue) ;
    g.setColor(fadeColor) ;
    g.setFont(font) ;

    // 文字の座標
    if(point.x == -2) {
      // X of -2 right-aligns and -1 centres, clamped at 0; width 300 and text width 100 centre at
      // x 100.
      x = dimension.width - sw ;
      if(x < 0) {
        x = 0 ;
      }
    }else if(point.x == -1) {
      x = (dimension.width - sw) / 2 ;
      if(x < 0) {
        x = 0 ;
      }
    }else {
      x = point.x ;
    }
    if(point.y == -2) {
      // The font size stands in for text height: with height 100, size 14 and Y of -1, y is 43 and
      // the baseline below is 57.
      y = dimension.height - size ;
      if(y < 0) {
        y = 0 ;
      }
    }else if(point.y == -1) {
      y = (dimension.height - size) / 2 ;
      if(y < 0) {
        y = 0 ;
      }
    }else {
      y = point.y ;
    }

    // drawString takes a baseline, so adding size makes y the top of the text.
    g.drawString(text, x, y + size) ;
    fadeStep ++ ;

    if(fadeStep > 200) {
      // 表示データの切り替え
      fadeStep = 0 ;
      // Written once, so a click never reads an index past the last entry.
      if (textIndex + 1 >= count) {
        textIndex = 0 ;
      }else {
        textIndex ++ ;
      }
      // Clears the buffer so the next line starts on a bare background.
      backGround(g) ;

      // 画面切り替え時間
      try{
        // This sleep runs on the animation thread inside onDraw, so run's repaint of the cleared
        // buffer waits until the pause ends.
        Thread.sleep(waitTime) ;
      }catch(Exception e){
      }
    }

  } // ondraw

  /**
   * Called by FadeAbout when its window goes away, letting the next click create a new one.
   */
  protected void eraseAbout() {
    about = null ;
  }


  /**
   * Draws the image scaled to the applet size when one loaded; otherwise fills with the background
   * colour.
   */
  private void backGround(Graphics g) {
    // 画像の指定されているとき
    if(image != null) {
      g.drawImage(image, 0, 0, dimension.width, dimension.height, this) ;
    // 背景色指定のみのとき
    }else {
      g.setColor(new Color(bgRed, bgGreen, bgBlue)) ;
      g.fillRect(0, 0, dimension.width, dimension.height) ;
    }
  }

  /**
   * Reads all settings and returns how many TEXTn lines were stored. A missing parameter gives
   * null, and calling a method on it throws, so each catch applies a default or keeps the previous
   * line's value.
   */
  private int initParam() {
    int             i ;
    String parameter ;

    try {
      parameter = getParameter("ABOUT") ;
      if(parameter.equals("NONE")) {
        aboutFlag = false ;
      }else {
        aboutFlag = true ;
      }
    }catch(Exception e) {
      aboutFlag = true ;
    }

    try {
      parameter = getParameter("BGCOLOR") ;
      // BGCOLOR is hex RGB, so FF8000 gives 255, 128, 0; a missing or malformed value means black.
      Color color = new Color(Integer.parseInt(parameter, 16)) ;

      bgRed = color.getRed() ;
      bgGreen = color.getGreen() ;
      bgBlue = color.getBlue() ;

    }catch(Exception e){
      bgRed = bgGreen = bgBlue = 0x00 ;
    }

    try{
      parameter = getParameter("IMAGE")  ;
      image = getImage(getDocumentBase(), parameter);
      // Dereferencing image sends a null result to the catch below, leaving image null.
      image.equals(null) ;

      MediaTracker tracker = new MediaTracker(this) ;
      tracker.addImage(image, 1) ;
      try{
        // Blocks init until the image has loaded, so the first frames already show it.
        tracker.waitForID(1) ;
      }catch(Exception e) {
      }
    }catch(Exception e){
      image = null ;
    }

    try{
      parameter = getParameter("MSEC") ;
      // Integer.decode accepts decimal, 0x hex and leading-zero octal, so 010 means 8 ms.
      delay = (Integer.decode(parameter)).intValue() ;
    }catch(Exception e){
      delay = 10 ;
    }

    try{
      parameter = getParameter("WAIT") ;
      waitTime = (Integer.decode(parameter)).intValue() ;
    }catch(Exception e){
      waitTime = 500 ;
    }

    // Initial room for three lines of seven elements, growing by one line at a time.
    entries = new Vector(21, 7) ;
    int     work_x = -1 ;
    int     work_y = -1 ;
    int     work_size = 14 ;
    int     work_style = 0 ;
    // The default text colour is the inverse of the background, so black gives white.
    Color   work_color = new Color(255 - bgRed, 255 - bgGreen, 255 - bgBlue) ;

    // Lines must be numbered consecutively from TEXT0; the first gap ends the loop, and i is then
    // the line count.
    for (i = 0 ; i < 10000 ; i ++) {

      // テキスト設定
      String text ;
      try {
        parameter = "TEXT" + i ;
        parameter = getParameter(parameter) ;

        parameter.equals("") ;    // 未指定(null)のとき例外で終了
        text = textCheck(parameter) ;

      }catch(Exception e){
        break ;
      }
      // サイズ
      try {
        parameter = "SIZE" + i ;
        parameter = getParameter(parameter) ;
        work_size = (Integer.decode(parameter)).intValue() ;

      }catch(Exception e){
        // 過去の設定値を用いる
      }
      // 座標
      try {
        parameter = "X" + i ;
        parameter = getParameter(parameter) ;
        // X is held in a local so that if Y is missing or bad, both coordinates keep their
        // previous values together.
        int workX = (Integer.decode(parameter)).intValue() ;

        parameter = "Y" + i ;
        parameter = getParameter(parameter) ;
        work_y = (Integer.decode(parameter)).intValue() ;
        work_x = workX ;

      }catch(Exception e){
        // 過去の設定値を用いる
      }
      // 色
      try {
        parameter = "COLOR" + i ;
        parameter = getParameter(parameter) ;

        work_color = new Color(Integer.parseInt(parameter, 16)) ;

      }catch(Exception e){
        // 過去の設定値を用いる
      }
      // スタイル
      try {
        parameter = "STYLE" + i ;
        parameter = getParameter(parameter) ;
        int work = (Integer.decode(parameter)).intValue() ;
        // 1 is bold, 2 italic and 3 both; any other number is plain.
        if(work == 1) {
          work_style = Font.BOLD ;

        }else if(work == 2) {
          work_style = Font.ITALIC ;

        }else if(work == 3) {
          work_style = Font.BOLD | Font.ITALIC ;

        }else {
          work_style = Font.PLAIN ;
        }
      }catch(Exception e){
        // 過去の設定値を用いる
      }
      // リンク先URL
      URL url = null ;
      String urlSpec ;

      try {
        parameter = "URL" + i ;
        urlSpec = getParameter(parameter) ;
        urlSpec.equals("") ;      // 未指定(null)のとき例外
      }catch(Exception e) {
        urlSpec = null ;
      }

      // リンク先ターゲット
      String target ;

      try {
        parameter = "TARGET" + i ;
        target = getParameter(parameter) ;
        target.equals("") ;       // 未指定(null)のとき例外
      }catch(Exception e) {
        target = "_top" ;
      }

      // データベースに登録
      entries.addElement(text) ;
      // The order of these seven elements must match the offsets used in onDraw and mouseClicked.
      entries.addElement(new Integer(work_size)) ;
      entries.addElement(work_color) ;
      entries.addElement(new Point(work_x, work_y)) ;
      entries.addElement(new Integer(work_style)) ;
      entries.addElement(target) ;
      try {
        // A null or relative spec throws here, since no base URL is given, and a null is stored so
        // the line still has seven elements.
        url = new URL(urlSpec) ;
        entries.addElement(url) ;
      }catch(Exception e) {
        entries.addElement(null) ;
      }

    }

    return i ;
  }

// 円記号によるエスケープ（円記号の重ね、uXXXX 形式）を文字に置き換え
  private String textCheck(String text) {
    String ret ;
    try{
      ret = "" ;
      int len = text.length() ;
      char c ;
      char c1 ;
      String s ;
      int cp ;

      for(int i = 0 ; i < len ; i++) {
        c = text.charAt(i) ;
        if(c != '\\') {
          ret = ret + c ;
        }else {
          // A trailing backslash, or fewer than four hex digits after u, throws, and the catch
          // returns the whole text unchanged.
          c1 = text.charAt(++i) ;
          if(c1 == '\\') {      // 「\」が２回連続のとき
            ret = ret + c1 ;
          }else if(c1 == 'u' || c1 == 'U') {
            s =  text.substring(i + 1, i + 5) ;
            cp = Integer.parseInt(s, 16) ;
            ret = ret + (char)cp ;
            // Together with the loop increment, this steps past the four hex digits.
            i += 4 ;
          }
        }
      }

      System.out.println(ret) ;

    }catch(Exception e) {
      ret = text ;          // エラーのとき
    }

    return( ret) ;
  }

  /**
   * While ABOUT is not NONE, clicks only open the About window, and only if none is open; links
   * are followed only when ABOUT is NONE, using the line shown at the moment of the click.
   */
  public void  mouseClicked(MouseEvent ev) {
    // バージョン情報の表示
    if(about == null && aboutFlag == true) {
      about = new FadeAbout(this, getAppletContext()) ;
      about.show() ;
      about.setSize(300, 150) ;

    // リンク先表示
    }else if(aboutFlag == false && count > 0) {
      URL url = (URL)entries.elementAt(textIndex * 7 + 6) ;
      if(url != null) {
        String target = (String)entries.elementAt(textIndex * 7 + 5) ;
        getAppletContext().showDocument(url, target) ;
      }
    }
  }

  public void mouseReleased(MouseEvent ev) {
  }

  public void mousePressed(MouseEvent ev) {
  }

  public void mouseExited(MouseEvent ev) {
  }

  public void mouseEntered(MouseEvent ev) {
  }

  public void  mouseMoved(MouseEvent ev) {
  }

} // FadeText
