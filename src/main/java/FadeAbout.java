/*
 * Shows a small AWT window with version lines and a button that asks the applet context to open
 * the author's page in the top frame. Closing, deactivating or iconifying the window all run
 * aboutBye. aboutBye first calls eraseAbout so the applet's reference is cleared, then hides and
 * disposes the window, so a later click on the applet can build a fresh one.
 */
import java.applet.AppletContext;
import java.awt.Button;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.net.URL;

  // バージョン情報の表示・制御
  class  FadeAbout extends Frame
                     implements WindowListener,
                                ActionListener {
    FadeText fText ;
    AppletContext aContext ;

    FadeAbout(FadeText ft, AppletContext ac) {
      super("About") ;
      fText = ft ;
      aContext = ac ;

      // Zero rows with one column stacks the six components vertically, each taking an equal share
      // of the height.
      setLayout(new GridLayout(0,1)) ;
      addWindowListener(this) ;

      Label l1 = new Label("FadeText Ver1.01") ;
      Label l2 = new Label("       Copyright 2000 by sample") ; 
      Label l3 = new Label("") ;
      Label l4 = new Label("URL : http://author.example/") ;
      Label l5 = new Label("Mail : author@mail.example") ; 
      Button b1 = new Button("作者ホームページへ") ;
      b1.addActionListener(this) ;

      add(l1) ;
      add(l2) ;
      add(l3) ;
      add(l4) ;
      add(l5) ;
      add(b1) ;
    }

    // 作者ホームページ
    public void actionPerformed(ActionEvent ae){
      // A Button's action command defaults to its label, so this string has to stay identical to
      // the label created above.
      if(ae.getActionCommand().equals("作者ホームページへ")) {
        try{
          // A bad URL or a failing showDocument is caught and ignored, so the click then does
          // nothing.
          URL  url = new URL("http://author.example/") ;
          aContext.showDocument(url, "_top") ;
        }catch(Exception e){
        }
      }
    }

    // バージョン情報ウィンドウのクローズ
    public void windowClosing(WindowEvent ev) {
      aboutBye() ;
    }
    
    public void windowActivated(WindowEvent ev) {
    }

    public void windowClosed(WindowEvent ev) {
    }

    public void windowDeactivated(WindowEvent ev) {
      // Deactivation also closes, so clicking anywhere outside the window dismisses it.
      aboutBye() ;
    }

    public void windowDeiconified(WindowEvent ev) {
    }

    public void windowIconified(WindowEvent ev) {
      aboutBye() ;
    }

    public void windowOpened(WindowEvent ev) {
    }
    
    /**
     * eraseAbout must run so that FadeText.about becomes null again; without it mouseClicked would
     * never open another window.
     */
    private void aboutBye() {
      fText.eraseAbout() ;
      setVisible(false) ;
      dispose() ;

    }
  }
