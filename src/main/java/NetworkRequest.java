/*
 * Sends one HTTP request to a server adapter and supplies the loading and result panels the UI
 * shows around it. The caller adds one or more endpoints with addEndpoint, calls connect to open
 * the connection, then runs run, usually on its own thread. run hands the merged parameters to a
 * ServerLink worker, polls its status and records the outcome in state. paint, handleKey and
 * handlePointer use the loading panel while state is below 3 and the result panel afterwards.
 * getResult returns the response only after a successful finish, and failures update shared DCDots
 * flags through reportError.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;

/*
 * narrow class to encapsulate network request logic
 */
public final class NetworkRequest implements Runnable {

  /**
   * The int passed to addEndpoint indexes this table; some paths repeat (account/login at 1 and
   * 15), so the index and not the path selects the loading text.
   */
  public static final String[] endpoints = new String[]{
    "reg/newAccount","account/login",
    "account/validateAccountWithPhoneNumber","avatar/getAvatar",
    "cafe/joinCafe","avatar/createAvatar",
    "cafe/getCafe","avatar/updateAvatar",
    "stats/reportStats","cafe/createCafe",
    "cafe/joinCafe","misc/getHotChocolate",
    "cafe/getTrophyNames","stats/getLeaderBoardList",
    "stats/getLeaderBoard","account/login",
    "account/isAccountValidated","avatar/getAvatar"
  };
  /**
   * Entry i is the text id of the loading message for endpoints[i], so both arrays must keep the
   * same length of 18.
   */
  private int[] loadingTextIds = {
    302,303,304,307,309,307,307,306,306,308,309,307,307,310,310,304,304,305
  };
  
  /**
   * Static, so the first constructor that finds it empty builds it from setting 13 and every later
   * request reuses it.
   */
  public static String baseUrl;
  
  public boolean finished;
  /**
   * Holds 6 paths, so a seventh addEndpoint call throws ArrayIndexOutOfBoundsException.
   */
  private String[] pathChain;
  private Hashtable params;
  private int chainLength;
  public ServerLink worker;
  public HttpConnection connection;
  public DataOutputStream output;
  public DataInputStream input;
  public int returnCode;
  public Panel resultScreen;
  private Panel loadingScreen;
  /**
   * Only the first endpoint added is kept here; it chooses the URL, the loading text and the
   * special case for index 7 in run.
   */
  public int endpointIndex = -1;
  public static Sprite listener;
  /**
   * Values set in this code: 2 while running, 0 on success, 4 to 8 for failures and 9 for a
   * cancel.
   */
  public int state;
  private boolean layoutNeeded;

  public NetworkRequest() {
    pathChain = new String[6];
    chainLength = 0;
    params = new Hashtable();
    String serverUrl;
    if ((baseUrl == null || baseUrl.equals("")) &&
        (serverUrl = Platform.getSetting(13)) != null) {
      int index = serverUrl.lastIndexOf('.', serverUrl.lastIndexOf('.') - 1);
      ServerLink.serverName = serverUrl.substring(index + 1).toUpperCase();
      if (ServerLink.serverName.indexOf(':') > -1) {
        ServerLink.serverName = ServerLink.serverName.substring(0, ServerLink.serverName.indexOf(':'));
      }
      // serverUrl is joined directly, so it must already end with a slash.
      baseUrl = serverUrl + "services/adapter/" + "1068" + "/";
    }
  }

  /**
   * Keys from a later endpoint overwrite the same keys from earlier ones; null params add only the
   * path.
   */
  public final void addEndpoint(int endpoint, Hashtable endpointParams) {
    if (endpointIndex == -1) {
      endpointIndex = endpoint;
    }
    pathChain[chainLength] = endpoints[endpoint];
    ++chainLength;
    if (endpointParams != null) {
      Enumeration e = endpointParams.keys();
      while (e.hasMoreElements()) {
        String key = (String) e.nextElement();
        params.put(key, endpointParams.get(key));
      }
    }
  }

  public final int connect() {
    try {
      // Only the first endpoint forms the URL; any further chained paths travel in the "*chain*"
      // parameter.
      connection = (HttpConnection) Connector.open(baseUrl + endpoints[endpointIndex]);
      worker = new ServerLink(connection, output, input);
      showLoading(null, Platform.getText(loadingTextIds[endpointIndex]));
      return 0;
    } catch (SecurityException e) {
      showMessage(234, Platform.getText(235));
      state = 6;
    } catch (ConnectionNotFoundException e) {
      this.reportError();
      state = 6;
      showMessage(234, Platform.getText(237));
    } catch (Exception e) {
      this.reportError();
      state = 6;
      showMessage(234, Platform.getText(237));
    }
    return -1;
  }

  public synchronized void run() {
    try {
      state = 2;
      DCDots.networkReady = false;
      Hashtable props = buildParams();
      props.put("cid", new Integer(ServerLink.cid));
      props.put("did", new Integer(ServerLink.did));
      props.put("aid", new Integer(ServerLink.aid));
      props.put("ver", Application.getInstance().getAppProperty("MIDlet-Version"));
      worker.setParams(props);
      Thread thread = new Thread(worker);
      thread.start();
      // This wait has no time limit; it only ends when the worker leaves status 0.
      while (worker.status == 0) {
        Thread.sleep(50);
      }
      // wait up to 35 seconds for the response or a cancel
      int timeout = 0;
      // Checks once a second, so a cancel takes up to a second and a silent server ends the wait
      // after about 35 seconds.
      while (timeout < 35) {
        Thread.sleep(1000);
        if (DCDots.cancelRequested) {
          state = 9;
          worker.cancel();
          showMessage(234, Platform.getText(58));
          DCDots.cancelRequested = false;
          if (endpointIndex == 7) {
            DCDots.requestFailed = true;
          }
          break;
        }
        if ((worker.status == 2) || (worker.status == 3)) {
          break;
        }
        ++timeout;
      }
      // Status 2 means a response arrived; status 3, or any timeout, falls to the else branch as a
      // failure.
      if ((worker.status == 2) || (state == 9)) {
        Hashtable response;
        if (state != 9) {
          // An empty response is treated as a failure with state 7.
          if ((response = worker.getResponse()).size() > 0) {
            if (response.containsKey("retc")) {
              returnCode = ((Integer) response.get("retc")).intValue();
              // A nonzero retc shows the server's msg, or an empty message if it has none; a
              // missing retc leaves state at 2, which counts as success.
              if (returnCode != 0) {
                state = 8;
                DCDots.requestFailed = true;
                String message = "";
                if (response.containsKey("msg")) {
                  message += ((String) response.get("msg"));
                }
                showMessage(234, message);
              }
            }
          } else {
            this.reportError();
            state = 7;
            showMessage(234, Platform.getText(237));
            worker = null;
          }
        }
      } else {
        this.reportError();
        state = 5;
        worker.cancel();
        showMessage(234, Platform.getText(237));
      }
    } catch (Exception e) {
      this.reportError();
      state = 4;
      showMessage(234, Platform.getText(237));
    }
    // state is still 2 only if no branch failed; the first success also moves connectionState from
    // 0 to 2.
    if (state == 2) {
      state = 0;
      if (DCDots.connectionState == 0) {        
        DCDots.connectionState = 2;
      }
    }
    // Set on every path, including failures, so callers wait for finished and then read state.
    finished = true;
  }

  private Hashtable buildParams() {
    Hashtable props = new Hashtable();
    // With one endpoint the params table itself is returned, so run adds cid, did, aid and ver
    // straight into it.
    if (chainLength > 1) {
      String[] chain = new String[chainLength];
      for (int i = 0; i < chainLength; i++) {
        chain[i] = "/" + pathChain[i];
      }
      props.put("*chain*",chain);
      Enumeration e = params.keys();
      while (e.hasMoreElements()) {
        String key = (String) e.nextElement();
        props.put(key, params.get(key));
      }
    } else {
      props = params;
    }
    return props;
  }

  public final Hashtable getResult() {
    // Returns null before the request finishes and after any failure.
    if (state == 0 && finished) {
      return worker.getResponse();
    } else {
      return null;
    }
  }

  public final void showMessage(int titleIndex, String message) {
    // Layout is deferred to the next paint, which runs it once and clears this flag.
    layoutNeeded = true;
    resultScreen = new Panel();
    resultScreen.init(2, 2, 0);
    // Passing -1 shows the message without a title.
    if (titleIndex != -1) {
      resultScreen.setTitle(Platform.getText(titleIndex),null,1);
    }
    resultScreen.addItem(0, 
      1,message,null,0);
    resultScreen.setSize(MenuScreen.screenWidth, MenuScreen.screenHeight);
    resultScreen.setAlignment(1, 0);
    resultScreen.setFont(MenuScreen.textFont);
  }

  public static void setListener(Sprite sprite) {
    listener = sprite;
  }

  private void showLoading(String title, String message) {
    loadingScreen = new Panel();
    loadingScreen.init(2, 2, 3);
    if (title != null && title != "") {
      loadingScreen.setTitle(title, null, 1);
    }
    loadingScreen.setFont(MenuScreen.font);
    // The listener sprite is added as an icon only if one was set.
    if (listener != null) {
      loadingScreen.addIconItem(0, 1,
        null, listener, 0);
    }
    loadingScreen.addItem(1, 1,
      message, null, 0);
    loadingScreen.setSize(Platform.getWidth(), Platform.getHeight());
    loadingScreen.setAlignment(
      11, 1);
    loadingScreen.layout();
  }
  public final void paint(Graphics g) {
    // The loading panel also covers a finished request that produced no result screen.
    if (state < 3 || resultScreen == null) {
      loadingScreen.paint(g, 0, 0);
    } else {
      // Centres the result box on the display.
      int x = (Platform.getWidth() - MenuScreen.screenWidth) / 2;
      int y = (Platform.getHeight() - MenuScreen.screenHeight) / 2;
      GameCanvas.drawBorder(g, x, y,
        MenuScreen.screenWidth, MenuScreen.screenHeight,
        0);
      Panel.fillGradient(g, x , y, resultScreen.width, resultScreen.height,
        10397814, 12632627,
        4);
      if (layoutNeeded) {
        resultScreen.layout();
        layoutNeeded = false;
      }
      resultScreen.paint(g, x, y);
    }
  }

  public final void handleKey(int code) {
    if (state < 3) {
      loadingScreen.keyPressed(code);
    } else {
      resultScreen.keyPressed(code);
    }
  }

  public final void handlePointer(int x, int y) {
    if (state < 3) {
      loadingScreen.pointerPressed(x, y);
    } else {
      resultScreen.pointerPressed(x, y);
    }
  }

  public final void setState(int state, int returnCode) {
    this.state = state;
    this.returnCode = returnCode;
  }

  /**
   * The first failure while connectionState is 0 sets it to 1; failures after that set
   * requestFailed instead.
   */
  public static void reportError() {
    if (DCDots.connectionState == 0) {
      DCDots.connectionState = 1;
    } else {
      DCDots.requestFailed = true;
    }
  }
}
