/*
 * Runs an interactive tool for clicking measurement points on images and saving them as
 * tab-separated text beside each image. Images arrive from a file chooser, a folder chooser or a
 * drag-and-drop, and the folder and drop paths go through ImportImageFile's sorted list. Each left
 * click is recorded by CurrentImage into OneData along with the pixel colour there, and Plot and
 * Stick draw the marks and connecting lines each frame. When the limit is reached, or the user
 * moves to another image, ExportFile writes the points to the image path plus ".txt" and clears
 * them. Loading an image reads that file back through ImportMeasuredFile when it passes
 * validation. The nested classes share the sketch's global objects created in setup rather than
 * receiving them as parameters.
 */
import java.awt.Component;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PImage;
import processing.data.StringList;

// 極楽計測器

public class gokuraku_measure extends PApplet {

/**
 * Shared objects created in setup; the nested classes reach them directly, so setup must run
 * before draw or any input handler touches them.
 */
ImportImageFile im_file;
CurrentImage ci;
ExportFile ex_file;
MenuScreen menuScreen;

// ---- class定義 ----
enum TextColor {normal,option,input};

/**
 * Chooses what draw shows and how keyPressed reads keys; the three inputing states send every key
 * to inputInteger until Enter or Esc ends the entry.
 */
enum Menu_status {main,setting,sizeinputing,maxinputing,linewidthinputing};
	
/**
 * Fixed window size used only while no image is shown; with an image the window is resized to the
 * image.
 */
final int Scr_w = 700;	//処理の画面サイズ
final int Scr_h = 650;

Menu_status menu_status; //0=通常,1=設定中,2=size入力中,3=max_measure入力中


/**
 * Creates the shared objects before anything reads them, then sets up the font and registers the
 * drop target on the native window.
 */
public void setup(){
  im_file = new ImportImageFile();
  ci = new CurrentImage();
  ex_file = new ExportFile();
  shortMessage = new ShortMessage();
  inputInteger = new InputInteger();
  menu_status = Menu_status.main;
 
  surface.setResizable(true);	//Frameをリサイズ可能に
  PFont font = createFont(JapaneseFont,50);	//日本語の場合
  textFont(font);
  
  drop_init();
}

public void draw(){
  // Rebuilt every frame so the text cursor restarts at y=48; each display call below advances it
  // by one row.
  menuScreen = new MenuScreen(8,48,150,40);	//ここで毎回定義しなおす

  noStroke();
  fill(72,72,72); 
  // Shows the menu when no image is open, except during the short pause after an export in folder
  // mode, when the next image may not be loaded yet.
  if(ci.img==null && !(im_file.folder_mode&&ex_file.recording_now())){
	// Called every frame in menu mode, so a window resized for an image snaps back to the menu
	// size.
	surface.setSize(Scr_w,Scr_h);
	rect(0,0,Scr_w-1,Scr_h-1);
	menuScreen.display_title("Gokuraku measure",255,125,125);

    menuScreen.text_color(TextColor.normal);
	if(menu_status==Menu_status.sizeinputing){
	  menuScreen.display_keyInputPrompt("Plot size");
	}else if(menu_status==Menu_status.maxinputing){
	  menuScreen.display_keyInputPrompt("max measure");
	}else if(menu_status==Menu_status.linewidthinputing){
	  menuScreen.display_keyInputPrompt("Line width");
	}else if(menu_status==Menu_status.main){
	  menuScreen.text_color(TextColor.input);
	  menuScreen.display_menu("[I]","import image files from folder");
	  menuScreen.display_menu("(Right click)","select a image file / end");
	  menuScreen.text_color(TextColor.option);
	  menuScreen.display_menu("[S]","open sub-menu");
	  menuScreen.display_menu("[L]","import define_stick (" + ((ci.stick.define_stick.length==0)?"none":"defined") +")");
	  menuScreen.text_color(TextColor.normal);
	  menuScreen.display_menu("(Left click)","measure");
	  menuScreen.display_menu("(Right click)","quit measurement");
	  menuScreen.display_menu("Shift+(left)","back");
	  menuScreen.display_menu("Ctrl+(left)","skip");
	  menuScreen.display_menu("[←][→]","retry / skip measuring");	  
      menuScreen.display_menu("[SPACE][C]","all clear measured data");
	  // floorN truncates the scale to four decimals, e.g. 2.25 stays 2.25 and 0.6666667 shows as
	  // 0.6666.
	  menuScreen.display_menu("[+][-][0]","scale up/down/reset (="+ floorN((float)ci.data.scale,4) + ")");
	  menuScreen.display_menu("[ESC]","end of measurement / exit");
	  menuScreen.text_color(TextColor.option);
      String str = "None";	  
	  if(ci.filter_no==0){
	    str = "Gray";
	  }else if(ci.filter_no==1){
	    str = "Invert";
	  }
      menuScreen.display_menu("[F]","change filter (="+str+")");
      menuScreen.display_menu("[D]","show data (Console only)");
	}else if(menu_status==Menu_status.setting){
      // Narrows the key column because sub-menu keys are single letters.
      menuScreen.dx = 64;
	  menuScreen.display_menu("[M]","input max measure number (="+ ci.max_measure +")");
	  menuScreen.display_menu("[T]","change plot type  (="+ ci.plotMark.get_shape() +")");
	  menuScreen.display_menu("[C]","change plot color (="+ ci.plotMark.color_str() +")");
	  menuScreen.display_menu("[P]","input plot size  (="+ ci.plotMark.size +")");
	  menuScreen.display_menu("[W]","input line width (="+ ci.plotMark.lineWidth +")");
      menuScreen.display_menu("[L]","toggle line segment flag ("+(ci.stick.enable_stick?"true":"false")+")");
	  menuScreen.text_color(TextColor.option);
      menuScreen.display_menu("[Q]","quit sub-menu");
	  menuScreen.y += 8;
	  if(ci.max_measure==0){
	    menuScreen.display_note("Max measure number = 0, no limit");
	  }else{
	    menuScreen.display_note("Max measure number = " + ci.max_measure);
	  }
	  menuScreen.y += 8;
	}
  }else{
	//画像を出力するとき
	rect(0,0,width,height);
	// While recording_now is true the image may already be null after flush_data, so only the
	// marks are drawn.
	if(!ex_file.recording_now()){
	  image(ci.img,0,0);
	}
	// Stored points are already in displayed-image pixels, so the one-argument draw uses scale 1.
	ci.plotMark.draw_plot(ci.data);
	if(ci.stick.enable_stick){
	  ci.stick.draw_stick(ci.data);
	}
	// Places the status message in the 40-pixel strip that loading adds below the image.
	menuScreen.y = height-16;
  }
  shortMessage.display_short_message(menuScreen.x,menuScreen.y);
}
   
/**
 * Right click saves the current points and moves on: the next file in folder mode, leaving folder
 * mode at the end, or else a file chooser.
 */
public void mousePressed(){
  if(mouseButton==RIGHT){
	ex_file.flush_data();
	if(im_file.folder_mode){
	  if(im_file.next_image()==null){
		im_file.quit_folder_mode();
	  }
	}else{
	  open_fileselector();
	}
  }else if(mouseButton==LEFT && ci.img!=null){
	// Checks the key held during the click: Shift removes the last point and Ctrl records a
	// skipped point.
	if(keyPressed && keyCode==SHIFT){
	  ci.back();
	}else if(keyPressed && keyCode==CONTROL){
	  ci.skip();
	}else{
	  ci.measure(mouseX,mouseY);
	}
  }
  // Clears the stored button so later code does not see this press again.
  mouseButton = 0;
}

public void keyPressed() {
  if(menu_status==Menu_status.sizeinputing){
    // keyin returns false once Enter or Esc has ended entry; halt is true only for Esc, which
    // keeps the old value.
    if(!inputInteger.keyin(key)){
	  int num;
	  if(!inputInteger.halt){
	    // Values below 1 are ignored and the previous size is kept, and the message shows
	    // whichever size results.
	    if((num=inputInteger.value) >= 1){
	      ci.plotMark.size = num;
		}
	    shortMessage.set_message("Change plot size to " + ci.plotMark.size);
	  }
	  menu_status = Menu_status.setting;
	  // Setting key to 0 keeps Processing from treating an Esc that cancelled entry as a request
	  // to close the sketch.
	  key=0;
	  return;
    }
  }else if(menu_status==Menu_status.maxinputing){
    if(!inputInteger.keyin(key)){
	  int num;
	  if(!inputInteger.halt){
	    // Zero is accepted here because max_measure 0 means no limit.
	    if((num=inputInteger.value) >= 0){
	      ci.max_measure = num;
	    }
	    shortMessage.set_message("Change max measure to " + ci.max_measure);
	  }
	  menu_status = Menu_status.setting;
	  key=0;
	  return;
    }
  }else if(menu_status==Menu_status.linewidthinputing){
    if(!inputInteger.keyin(key)){
	  int num;
	  if(!inputInteger.halt){
	    if((num=inputInteger.value) >= 1){
	      ci.plotMark.lineWidth = num;
		}
	    shortMessage.set_message("Change line width to " + ci.plotMark.lineWidth);
	  }
	  menu_status = Menu_status.setting;
	  key=0;
	  return;
    }
  }else if(menu_status==Menu_status.main){
    switch (keyCode) {
  	  case ESC:
	    // Esc on the menu quits. With an image open it saves the points, closes the image and
	    // leaves folder mode, and key=0 stops the sketch from exiting.
	    if(ci.img==null){
	  	  terminate();
	    }else{
		  ex_file.flush_data();
		  if(im_file.folder_mode){
		    im_file.quit_folder_mode();
		  }
	      key=0;
		}
		break;
	  // Space and C both clear the points of the current image without saving them.
	  case ' ':
	  case 67:	//Cキー
	    ci.data.points_clear();
		shortMessage.set_message("All clear measured data");
	    break;
	  case LEFT:	//←キー
  	    im_file.retry_image();
		break;
	  case RIGHT:	//→キー
  	    im_file.skip_image();
		break;
	  // Several key codes map to the same zoom action so that both the main keyboard and the
	  // numeric keypad work.
	  case 43:	//+キー
	  case 59:
	  case 61:	//Shift+= (US配列)
	  case 107:
	    ci.rescale(Scale_rate);
	    break;
	  case 45:	//-キー
	  case 109:
	    // Zooming out divides by the same rate, so one + and one - return to the earlier scale,
	    // apart from points already truncated to whole pixels.
	    ci.rescale(1/Scale_rate);
	    break;
	  case 48:	//0キー
	  case 96:
	    // Rate 0 is the reset signal that rescale turns into scale 1.
	    ci.rescale(0);
	    break;
	  case 68:	//Dキー
	    show_alldata();
	    break;
	  case 70:	//Fキー
	    ci.change_filter();
		String fstr = "none";
		if(ci.filter_no>=0){
		  fstr = filter_name[ci.filter_no];
		}
	    shortMessage.set_message("Change filter to [" + fstr + "]");
	    break;
	  case 73:	//Iキー 画像フォルダをインポート
	    // The chooser opens in the last chosen folder, which starts as the empty path.
	    File fp = new File(im_file.folder_mode_folder);
	    // Processing calls the method named here by reflection, so it must match folderSelected.
	    selectFolder("Select a image folder:", "folderSelected", fp);	  
	    break;
	  case 76:	//Lキー 罫線データをインポート
	    selectInput("Select a define stick:", "stickSelected");	  
	    break;
  	  case 83:	//設定モードに入る
	    menu_status = Menu_status.setting;
	    break;
	  default:
	    break;
    }
  }else if(menu_status==Menu_status.setting){
    switch (keyCode) {
	  case 76:	//Lキー 罫線データ使うかのスイッチ
	    ci.stick.switch_enable_stick();
	    shortMessage.set_message("Toggled enable line segment : " + (ci.stick.enable_stick?"true":"false") );
	    break;
  	  case 77:	//Mキー
		inputInteger.start(ci.max_measure);
		menu_status = Menu_status.maxinputing;
	    break;
  	  case 80:	//Pキー
		inputInteger.start(ci.plotMark.size);
		menu_status = Menu_status.sizeinputing;
	    break;
  	  case 81:	//Qキー
	    menu_status = Menu_status.main;
	    break;
  	  case 84:	//Tキー
	    ci.plotMark.change_shape();
        shortMessage.set_message("Change plot type to " + ci.plotMark.get_shape());
	    break;
  	  case 67:	//Cキー
	    ci.plotMark.change_color();
        shortMessage.set_message("Change plot color to " + ci.plotMark.color_str());
	    break;
  	  case 87:	//Wキー
		inputInteger.start(ci.plotMark.lineWidth);
		menu_status = Menu_status.linewidthinputing;
	    break;
	  default:
	    break;
    }
	// Clears key after every sub-menu key so Esc here does not close the sketch.
	key = 0;
  }
}

public void open_fileselector(){
  //画像ファイルをIMPORT
  selectInput("Select a image file:", "fileSelected");
}
/**
 * Chooser callback: saves any points of the open image first; cancelling leaves no image, which
 * returns draw to the menu.
 */
public void fileSelected(File selection) {
  ex_file.flush_data();

  if (selection == null) {
	ci.img = null;
  } else {
    im_file.load(selection.getAbsolutePath());
  }
}

public void folderSelected(File selection) {
  im_file.folderSelected(selection);
}

/**
 * Cancelling the chooser empties the stick definitions, so lines fall back to joining consecutive
 * points.
 */
public void stickSelected(File selection) {
  if(selection == null){
	//Cancelが押された
	ci.stick.clearDefineStick();
	return;
  }
  ci.stick.readDefineStick(selection.getAbsolutePath());
}

/**
 * Saves pending points before Processing shuts down.
 */
public void terminate(){
  ex_file.flush_data();
  println("Exit program.");
  exit();
}

/**
 * Prints the points in their stored, displayed-image coordinates; skipped points show as -1.
 */
public void show_alldata(){
  if(ci.img==null){
	return;
  }
  println("[Data]");
  if (ci.data.num>0) {
	for (int n=0;n<ci.data.num;n++) {
	  println(n + " : " + ci.data.px[n] + " , " + ci.data.py[n]);
	}
  } else {
	println("no data");
  }
}


/**
 * Drop handler: plain files are opened as a folder-style list and directories among them are
 * ignored. Only when no plain file was dropped is a directory opened, the last one seen.
 */
public void fileSelected(List<File> fs){
  File [] fileList = new File[0];
  File oneDirectory = null;

  //ドラッグアンドドロップされたファイル・フォルダを振り分ける
  for(File f : fs){
	if(f.isDirectory()){
	  oneDirectory = f;
	}else{
	  // Processing's append returns a new, longer array, so the result must be cast and
	  // reassigned.
	  fileList = (File [])append(fileList,f);
	}
  }
  if(fileList.length == 0){
	if(oneDirectory != null){
  	  //ディレクトリだけが渡されている場合。そのディレクトリを処理
  	  im_file.folderSelected(oneDirectory);
	}
	return;
  }
  
  // Dropping a.png and b.txt gives a two-entry list, and the extension filter then keeps only
  // a.png.
  im_file.open_files(fileList);
}



// ---- Global定義 ----
	//ここは使い回しのクラス＆その中の関数

final String Version = "3.1";
final String JapaneseFont = "Meiryo";
/**
 * How long a status message stays on screen after it is set.
 */
final int Delay_message = 2000;  //[ms]
File _fp = new File("");
final String Separator = File.separator;	//環境依存の文字列

ShortMessage shortMessage;
InputInteger inputInteger;
InputString inputString;
KeyStatus keyStatus;

/**
 * Truncates toward negative infinity at n decimals, e.g. floorN(1.23456f,4) gives 1.2345.
 */
public float floorN(float f,int n){
  return floor(f*pow(10,n)) / pow(10,n);
}

public String color2str(int r,int g, int b){
  return "[" + r + "," + g + "," + b + "]";
}

final String[] extensionListOfImage = {"jpg","jpeg","gif","tga","png"};
final String[] extensionListOfText = {"txt"};

/**
 * Builds a sorted list of full paths from an array of files, keeping only names whose extension
 * matches extList, case-insensitive.
 */
class SortingFileList{
  StringList fList;
  String path;
  
  SortingFileList(File [] fs, String [] extList){
	fList = new StringList();
  	// Requires at least one file, because every kept name is joined to the parent folder of fs[0].
  	path = fs[0].getParent();
	for(int i=0;i<fs.length;i++){
	  if(!fs[i].isDirectory()){
	    fList.append(fs[i].getName()); 
	  }
	}
	
    //拡張子でふるい分け削除
	for(int i=fList.size()-1;i>=0;i--){
      boolean flag = false;
      for (int j=0;j<extList.length;j++) {
        String ext = getExtension(fList.get(i)).toUpperCase();
        if (ext.equals(extList[j].toUpperCase())) {
          flag = true;
		  break;
        } 
      }
      if(!flag){
        fList.remove(i);
	  }else{
        // Kept names become full paths; "IMG.PNG" in folder d becomes d + separator + "IMG.PNG".
        fList.set(i , path + Separator + fList.get(i) );
	  }
	}
  }
  
  /**
   * Returns the text after the last dot, or "" when there is no dot or the name ends in one, e.g.
   * "a.b.png" gives "png" and "x." gives "".
   */
  public String getExtension(String str){
    if(str.indexOf(".")==-1){
      return "";
    }
    if(str.indexOf(".")== str.length()-1){
      return "";
    }
	for(int i=str.length()-1;i>=0;i--){
	  if(str.charAt(i)=='.'){
		return str.substring(i+1);
	  }
	}
	return "";
  }
	  
  /**
   * StringList.sort orders by plain string comparison, so "img10.png" comes before "img2.png".
   */
  public File [] sort(){
	fList.sort();
	File [] f = new File[fList.size()];
	for(int i=0;i<fList.size();i++){
	  f[i]= new File(fList.get(i));	
	}
	return f;
  }
  
  //for DEBUG
  public void showFileList(){
    for(int i=0;i<fList.size();i++){
	  println(i + ":" + fList.get(i));
	}
  }
}

/**
 * Orders file names by the run of digits just before the extension, compared as whole numbers.
 */
class CompareString{
  String number1, number2;
  
  CompareString(){
  	number1 = "";
  	number2 = "";
  }
  
  /**
   * Example: "img010.png" against "img9.png" keeps "010" and "9", trims to "10" and "9", and the
   * longer one wins, so the result is 1.
   */
  public int compare(String str1, String str2){
	if(str1==null) str1= "";
	if(str2==null) str2= "";

	//拡張子を除く
	str1 = removeExtension(str1);
	str2 = removeExtension(str2);
	
	//数字の所だけ残す
	str1 = getNumbers(str1);
	str2 = getNumbers(str2);

	//０を削る
	str1 = trimLeft(str1);
	str2 = trimLeft(str2);
	
	//icompare
	if(str1.equals(str2)){
	  return 0;
	}

	// Once leading zeros are gone, a longer digit string is the larger number; equal lengths fall
	// through to a digit-by-digit check.
	if(str1.length()>str2.length()){
	  return 1;
	}else if(str1.length() < str2.length()){
	  return -1;
	}

	for(int i=0; i< str1.length(); i++){
	  int n1 = str1.charAt(i);
	  int n2 = str2.charAt(i);
	  if(n1 > n2){
  		return 1;
	  }
	  if(n1 < n2){
  		return -1;
	  }
	}	
	return 0;
  }

  public String getExtension(String str){
    if(str.indexOf(".")==-1){
      return "";
    }
    if(str.indexOf(".")== str.length()-1){
      return "";
    }
	for(int i=str.length()-1;i>=0;i--){
	  if(str.charAt(i)=='.'){
		return str.substring(i+1);
	  }
	}
	
	return "";
  }
  
  public String removeExtension(String str){
	for(int i=str.length()-1;i>=0;i--){
	  if(str.charAt(i)=='.'){
		return str.substring(0,i);
	  }
	}
	return str;
  }
  
  /**
   * Collects only the trailing digits, stopping at the first non-digit from the right, so "a1b23"
   * gives "23".
   */
  public String getNumbers(String str){
    String ret = "";
	for(int i=str.length()-1;i>=0;i--){
	  char c = str.charAt(i);
	  if(c<='9' && c>='0'){ 
	    ret = c + ret;
	  }else{
	    break;
	  }
	}
	return ret;
  }
  
  /**
   * An all-zero or empty string becomes "0", so names without trailing digits compare equal to
   * each other.
   */
  public String trimLeft(String str){
	for(int i=0;i<str.length();i++){
	  if(str.charAt(i)!='0'){
		return str.substring(i);
	  }
	}
	return "0";
  }  
}

/**
 * Tokenizer for one tab-separated line; next moves to the following field, leaving its text in str
 * and its parsed number in value.
 */
class CsvStrings{
  String text;
  String str;
  float value;

  CsvStrings(String text0){
    set(text0);
  }
  
  public void set(String text0){
	// The added tab ends the last field like the others. "1.5\t640" becomes "1.5\t640\t" and gives
	// two fields before next returns false.
	text = text0 + "\t";
	value = Float.NaN;
  }

  /**
   * Returns false once only the final tab remains, and str and value then keep the previous field.
   */
  public boolean next(){
    if(text.indexOf("\t")==-1){
	  return false;
	}
	if(text.length()==0){
	  return false;
	}
    if(text.equals("\t")){
	  return false;
	}
    str = text.substring(0,text.indexOf("\t"));
	value = PApplet.parseFloat(str);
	text = text.substring(text.indexOf("\t")+1);
    return true;
  }	
  
  public boolean is_float(){
	// NaN is the only float not equal to itself, so this is false exactly when the field did not
	// parse as a number.
	if(value != value){
	  return false;
	}
	return true;
  }
}

/**
 * Reads a saved measurement file back into a OneData.
 */
class ImportMeasuredFile{
  String import_folder;
  
  ImportMeasuredFile(){
	import_folder = sketchPath();
  }
  
  /**
   * Requires at least two lines: a header whose scale is positive and whose width and height are
   * positive, then a first row whose index is 0.
   */
  public boolean validation(String fname){
	//ファイルの雛形チェック
	File fp = new File(fname);
	if(!fp.isFile()){
	  return false;
	}
	String [] lines;
	if((lines = loadStrings(fname)) == null){
	  return false;
	}

	CsvStrings csv;
	
	//1行目チェック
    if(lines.length<2){
	  return false;
	}
	
	csv = new CsvStrings(lines[0]);
	
	csv.next();
	if(!csv.is_float() || (csv.value<=0)){
	  return false;
	}
	
	csv.next();
	if(!csv.is_float() || PApplet.parseInt(csv.value)<=0){
	  return false;
	}
	
	csv.next();
	if(!csv.is_float() || PApplet.parseInt(csv.value)<=0){
	  return false;
	}
	
	
	
	//2行目チェック
    csv.set(lines[1]);	
	
	csv.next();
	if(!csv.is_float() || PApplet.parseInt(csv.value)!=0){
	  return false;
	}
	
	//OK
	return true;
  }
  
  public OneData read(String fname){
    return read(fname,false);
  }
  
  /**
   * Stored coordinates are in displayed pixels at the saved scale; unless noConvert is set they
   * are divided back to original-image pixels.
   */
  public OneData read(String fname,boolean noConvert){
	if(!validation(fname)){
	  return null;
	}
	String [] lines;
	if((lines = loadStrings(fname)) == null){
	  return null;
	}
	
    OneData onedata = new OneData();	
	CsvStrings csv = new CsvStrings(lines[0]);

	//データ部を１行ずつ読み込み
	//まず１行目
	csv.next();
	// Header fields are scale, width, height, image name and timestamp; the point count and skip
	// count that export adds after them are not read.
	onedata.scale = csv.value;
	csv.next();
	onedata.org_width = PApplet.parseInt(csv.value);
	csv.next();
	onedata.org_height = PApplet.parseInt(csv.value);
	csv.next();
	if(csv.str.length()>0){ 
	  onedata.filename = csv.str;
	}else{
	  onedata.filename = "";
	}
	csv.next();
	if(csv.str.length()>0){
	  onedata.dateString = csv.str;
	}else{
	  onedata.dateString = "";
	}
	// Every row must carry its own index, counting up from 0, or the whole read fails with a
	// message.
	for(int i=1;i<lines.length;i++){
	  csv.set(lines[i]);
	  
	  csv.next();
	  if(PApplet.parseInt(csv.value)!=i-1){
	  	shortMessage.set_message("Error: \u30C7\u30FC\u30BF\u5F62\u5F0F\u304C\u6B63\u3057\u304F\u306A\u3044\uFF08No.\u304C\u4E00\u81F4\u3057\u306A\u3044\uFF09");
	    return null;
	  }	  
	  csv.next();
	  int px = PApplet.parseInt(csv.value);
	  // A skipped point keeps -1. Otherwise, at scale 1.5 a stored 301 becomes (int)200.67 = 200.
	  if(!noConvert && px!=-1){
        px = PApplet.parseInt(px/(float)onedata.scale);	  		
	  }
	  csv.next();
	  int py = PApplet.parseInt(csv.value);
	  if(!noConvert && px!=-1){
        py = PApplet.parseInt(py/(float)onedata.scale);	  		
	  }
	  csv.next();
	  int col_R = PApplet.parseInt(csv.value);
	  csv.next();
	  int col_G = PApplet.parseInt(csv.value);
	  // The sixth field must exist, so a row with only five fields is rejected.
	  if(!csv.next()){
	  	shortMessage.set_message("Error: \u30C7\u30FC\u30BF\u5F62\u5F0F\u304C\u6B63\u3057\u304F\u306A\u3044\uFF08\u4E00\u884C\u306E\u30C7\u30FC\u30BF\u6570\u304C\u5C11\u306A\u3044)");
	    return null;
	  }	  
	  int col_B = PApplet.parseInt(csv.value);
	  
	  onedata.add_point(px,py,col_R,col_G,col_B);
	}
	
	//データファイル情報収集
	File fp = new File(fname);
	// Falls back to the data file's own name when the header's name field is empty.
	if(onedata.filename.length()==0){
	  onedata.filename = fp.getName();
	}
	
	return onedata;
  }	
}	

/**
 * One image's points held as five parallel arrays that always change together, with num equal to
 * their length.
 */
class OneData{
  String filename;	//画像のファイル名
  String dateString; //計測日時
  int org_width;	//画像の縦横（変換前）
  int org_height;
  /**
   * Display scale relative to the original image; coordinates in px and py are in scaled,
   * displayed pixels.
   */
  double scale;
  
  int num;
  int [] px  = new int [0];
  int [] py  = new int [0];
  int [] col_R  = new int [0];
  int [] col_G  = new int [0];
  int [] col_B  = new int [0];
  
  OneData(){
	filename = "";
	org_width =0;
	org_height =0;
	scale = Initial_scale;
	num = 0;
  }
  
  public void add_point(int _px, int _py){
    add_point(_px,_py,0,0,0);
  }  
   
  /**
   * Appends to all five arrays; new points start with colour 0,0,0 until get_color fills them in.
   */
  public void add_point(int _px, int _py, int _col_R, int _col_G, int _col_B){
    px = append(px,_px);
	py = append(py,_py);
	col_R = append(col_R,_col_R);
	col_G = append(col_G,_col_G);
	col_B = append(col_B,_col_B);
	num = px.length;
  }
  
  /**
   * Removes the last entry of each array but leaves num alone, so callers must lower num
   * themselves.
   */
  public void delete_point(){
    px = shorten(px);
	py = shorten(py);
	col_R = shorten(col_R);
	col_G = shorten(col_G);
	col_B = shorten(col_B);
  }

  /**
   * expand with length 0 returns empty arrays, resetting all five at once.
   */
  public void points_clear(){
    num = 0;
    px = expand(px,0);
	py = expand(py,0);
	col_R = expand(col_R,0);
	col_G = expand(col_G,0);
	col_B = expand(col_B,0);	
  }
  
  public void all_clear(){
	filename = "";
	org_width = 0;
	org_height = 0;
	points_clear();
  }  

  /**
   * Writes the colour under x,y into the most recent point; the row-major index is x + y*width,
   * and an index past the pixel array leaves the colour unchanged.
   */
  public void get_color(PImage img,int x, int y){
    if(num<=0){
	  return;
	}
	int idx = x + y*img.width;
	if(idx>=img.pixels.length){
	  return;
	}
    int c = img.pixels[idx];
    col_R[num-1] = PApplet.parseInt(red(c));
    col_G[num-1] = PApplet.parseInt(green(c));
    col_B[num-1] = PApplet.parseInt(blue(c));
  }
  
  public String col2str(int n){
	if(n>=num){ 
	  return "";
	}
	return color2str(col_R[n],col_G[n],col_B[n]);
  }
	  
  /**
   * Counts points recorded as skips, which are marked by px = -1.
   */
  public int countSkip(){
	int skip=0;
	for(int i=0;i<num;i++){
	  if(px[i]==-1){
		skip++;
	  }
	}
	return skip;
  }
}

/**
 * Shape names indexed by Plot.mode; index 0 draws nothing.
 */
final String[] plotName = {"none","cross","circle","circlefill","rect","rectfill","scope","scopefill"};
DropTarget dropTarget;
Component component;

/**
 * Draws one marker per measured point with the chosen shape, colour, size and stroke width.
 */
class Plot{
  char mode;
  int size;
  int p_color;
  int lineWidth;
  
  Plot(){
	// Starts at 1, the cross.
	mode = 1;
	size = Plot_size;
	lineWidth = 1;
  }
 
  public void draw_plot(OneData data){
	draw_plot(data,1);  
  }
  
  /**
   * scale only applies when enable_scale is set and differs from 1; skipped points with -1
   * coordinates are never drawn.
   */
  public void draw_plot(OneData data,float scale){
    int x,y;
	strokeWeight(lineWidth);
	for(int i=0;i<data.num;i++){
	  x = data.px[i];
	  y = data.py[i];
	  if(x!=-1 && y!=-1){
  		if(ci.enable_scale){
	  	  if(scale!=1){
			x = (int)(x*scale);
			y = (int)(y*scale);
	  	  }
  		}
		plot(x,y);
	  }
	}
	strokeWeight(1);
  }  

  public void change_shape(){
    // Cycles through 1 to 7 and wraps back to 1, so "none" cannot be reached this way.
    if(++mode>=plotName.length){ mode = 1;}
  }	  
  
  public String get_shape(){
    return plotName[mode];
  }

  public void change_color(){
    // Cycles through the Plot_color rows: 0, 1, 2, then 0 again.
    if(++p_color> Plot_color.length-1){ p_color = 0;}
  }	  
   
  /**
   * Each filled case sets a fill and falls through into its outline case, so 3 draws a filled
   * circle and 2 an empty one.
   */
  public void plot(int x,int y){
	stroke(red(),green(),blue());
	noFill();
	switch(mode){
	  case 0:
	    //none
	    break;
	  case 1:
		//cross
		cross(x,y);
	    break;
	  // Deliberate fall-through: no break, so the shape drawing below is shared.
	  case 3:
	    fill(red(),green(),blue());
	  case 2:
	    //circle filled or not
		circle(x,y);
	    break;
	  case 5:
	    fill(red(),green(),blue());
	  case 4:
	    //rect
		rectangle(x,y);
	    break;
	  case 7:
	    fill(red(),green(),blue());
	  case 6:
	    //scope
		cross(x,y,true);
		circle(x,y);
	    break;
	  default:
        // An unknown mode is reset to 0 and draws nothing.
        mode=0;
	  	break;
  	}
   }
   
   public void cross(int x,int y){
	 cross(x,y,false);	
   }
   
   /**
    * The large cross doubles the arm length, so at size 5 its arms reach 10 pixels each way.
    */
   public void cross(int x,int y, boolean large){
	 int s = size;
	 if(large)	s *= 2;
	 line(x-s,y,x+s,y);  //－
     line(x,y-s,x,y+s);  //｜
   }
   
   public void circle(int x,int y){
	 ellipse(x,y,size*2,size*2);  
   }

   public void rectangle(int x,int y){
     // Centres the square on the point; the mode stays set for later rect calls.
     rectMode(CENTER);
     rect(x,y,size,size);    
   }
   
   /**
    * Scales both ends before drawing, e.g. (10,20) at scale 1.5 becomes (15,30).
    */
   public void stick(int x0,int y0,int x1,int y1,float scale){
	 //scale = 表示倍率　＝　なぜなら表示サイズに合わせなければならないため
	 if(scale!=1){
	   x0 = (int)(x0 * scale);
	   x1 = (int)(x1 * scale);
	   y0 = (int)(y0 * scale);
	   y1 = (int)(y1 * scale);
	 }
	 noFill();
	 line(x0,y0,x1,y1);
  }
  
  public String color_str(){
    return color2str(red(),green(),blue());
  }
  public int red(){
   return Plot_color[p_color][0];
  }
  public int green(){
   return Plot_color[p_color][1];
  }
  public int blue(){
   return Plot_color[p_color][2];
  }

}

/**
 * Lines between measured points, drawn either from a list of defined segments or, when that list
 * is empty, between consecutive points.
 */
class Stick {
  boolean enable_stick;
  int[][]  define_stick; 
  //0:plot_no_0 , 1:plot_no_1,  2:color_R 3:Color_G ,4:Color_B  ,5:lineWeight 
  Stick(){
    // Starts from the empty default table, so lines join consecutive points until a definition
    // file is loaded.
    define_stick = Define_stick;
    enable_stick = false;	
  }	  
  
  public void clearDefineStick(){
    define_stick = (int [][])expand(define_stick,0);
  }
  
  /**
   * Loads a tab-separated table with six non-negative integers per line: start index, end index,
   * red, green, blue and weight.
   */
  public void readDefineStick(String fname){
	int [][] def_stick = new int[0][];
	String [] lines;
	if((lines = loadStrings(fname)) == null){
	  shortMessage.set_message("Can't read define_stick file");
	  return;
	}

	//フォーマットが間違っていないか事前に検証
	for(int i=0;i<lines.length;i++){
	  // First pass checks every line, so a bad line anywhere rejects the whole file before
	  // anything is kept.
	  CsvStrings csv = new CsvStrings(lines[i]);
	  for(int j=0;j<6;j++){
		if(!csv.next() || !csv.is_float() || PApplet.parseInt(csv.value)<0 ){
		  shortMessage.set_message("Error: format error (not integer or negative)");
		  return;
		}
	  }
	  if(csv.next()){
		shortMessage.set_message("Error: format error (too much, 6 parameters)");
		return;
	  }
	}

	// Second pass also checks that colours are at most 255. define_stick is replaced only after
	// all lines pass, so an error keeps the old table, and an empty file gives zero segments.
	for(int i=0;i<lines.length;i++){
	  int [] onedef = new int[6];
	  CsvStrings csv = new CsvStrings(lines[i]);
	  for(int j=0;j<6;j++){
		csv.next();
		onedef[j] = PApplet.parseInt(csv.value);
	  }
	  //範囲の検証
	  if(!(onedef[0]>=0 && onedef[1]>=0)){
	    shortMessage.set_message("Error: format error (Start and End must be large equal 0)");
		return;  
	  }
	  if(!(onedef[2]<=255 && onedef[3]<=255 && onedef[4]<=255)){
    	shortMessage.set_message("Error: format error (color code must be 0 - 255)");
		return;       
	  }
	  def_stick = (int [][])append(def_stick,onedef);
	}
	
	//append
	define_stick = def_stick;
	shortMessage.set_message("Imported define_stick file :" + define_stick.length + " data");
	enable_stick = true;		//ついでにdefine_stickが読み込まれた時点で、LINEのEnableを起動する
	
	return;
  }	

  public void draw_stick(OneData data){
    draw_stick(data,1);  
  }
  
  public void draw_stick(OneData data,float scale){
	int start,end;
	int x0,y0,x1,y1,r,g,b,weight;
	if(enable_stick){
	  // With no definitions, each pair of consecutive points is joined in the plot colour and line
	  // width, and a skipped point breaks the chain on both sides.
	  if(define_stick.length==0){
		//前の頂点を結ぶ線を引く
		stroke(ci.plotMark.red(),ci.plotMark.green(),ci.plotMark.blue());
		strokeWeight(ci.plotMark.lineWidth);
		for(int i=0;i<data.num-1;i++){
		  x0 = data.px[i];
		  y0 = data.py[i];
		  x1 = data.px[i+1];
		  y1 = data.py[i+1];
		  if(x0!=-1 && y0!=-1 && x1 !=-1 && y1!=-1){
	  		if(ci.enable_scale){
	      	  if(scale!=1){
	      	    ci.plotMark.stick(x0,y0,x1,y1,scale);
				//scaleは、表示倍率
	      	  }else{
	    		ci.plotMark.stick(x0,y0,x1,y1,1);
			  }
		    }else{
			  ci.plotMark.stick(x0,y0,x1,y1,1);  
			}
		  }
		}		
	  }else{
		for(int i=0;i<define_stick.length;i++){
		  start = define_stick[i][0];
		  end   = define_stick[i][1];
		  r = define_stick[i][2];
		  g = define_stick[i][3];
		  b = define_stick[i][4];
		  weight = define_stick[i][5];
		  // A segment is drawn only after both of its point indices have been measured, so lines
		  // appear as measuring goes on.
		  if(start<data.num && end<data.num ){
	  		x0 = data.px[start];
			y0 = data.py[start];
			x1 = data.px[end];
			y1 = data.py[end];
			if( x0!=-1 && y1!=-1 && x1 !=-1 && y1!=-1 ){
			  stroke(r,g,b);
			  strokeWeight(weight);
	  		  if(ci.enable_scale){
	    	  	if(scale!=1){
	    	      ci.plotMark.stick(x0,y0,x1,y1,scale);
				  //scaleは、表示倍率
	    	  	}else{
	    		  ci.plotMark.stick(x0,y0,x1,y1,1);
				}
		      }else{
		  		ci.plotMark.stick(x0,y0,x1,y1,1);  
			  }
			}
		  }
		}
	  }
	  // Resets stroke width so later drawing is not affected by the last segment's weight.
	  strokeWeight(1);
	}
  }
  
  public void switch_enable_stick(){
    enable_stick = !enable_stick;
  }
}

/**
 * Text cursor for the menu: each display call draws at x,y and then moves y down one row.
 */
class MenuScreen{
  int x,y;		//左上から書き始める
  int dx,dy;
  
  MenuScreen(int x0,int y0,int dx0,int dy0){
    x = x0;
	y = y0;
	dx = dx0;
	dy = dy0;
  }	
  
  public void display_title(String title,int r,int g,int b){
    fill(r,g,b);
    textSize(28); 
    text(title + " (@sample_maker) Ver." + Version, x,y);
	y += dy;	
  }

  public void display_subtitle(String subtitle){
    textSize(18); 
    text( subtitle, x,y);
	y += dy;	
  }
  
  /**
   * Red by default; option is yellow and input is white.
   */
  public void text_color(TextColor col){
    fill(255,80,80);
	if(col==TextColor.option){
      fill(255,255,0);
	}
	if(col==TextColor.input){
      fill(255,255,255);
	}
  }

  public void display_menu(String keyStr, String description){
    textSize(24); 
    text( keyStr, x,y);
    text( ": " + description, x+dx,y);
	y += dy;
  }

  /**
   * Shows the value being typed after the prompt, taken from whichever input object is active.
   */
  public void display_keyInputPrompt(String prompt){
	fill(255,80,80);
    textSize(24); 
	if(inputInteger.inputing_now){
      text( prompt+" = "+inputInteger.value, x,y);
	}else if(inputString.inputing_now){
      text( prompt+" = "+inputString.value, x,y);		
	}
	y += dy;
  }
  
  public void display_note(String note){
    textSize(16);
  	fill(255,255,255); 
    text(note,x,y);
	y += 20;
  }
}

/**
 * Builds a non-negative integer one key at a time; keyin returns whether entry is still going.
 */
class InputInteger{
  boolean inputing_now;
  boolean halt;
  int value;
  
  InputInteger(){
    inputing_now = false;
	halt=false;
	value = 0;
  }
  
  public void start(){
	start(0);
  }
  
  public void start(int init){
    inputing_now = true;
	halt = false;
	value = init;
  }
  
  public void end(){
    inputing_now = false;
	if(value<0){
	  value=0;
	}
  }
  
  /**
   * Subtracting 48 maps '0' to '9' onto 0 to 9, and any other key gives a code outside that range.
   */
  public boolean keyin(char c){
    int code = PApplet.parseInt(c)-48;
	if(code>=0 && code<=9){
	  // Shifts in the new digit: 12 followed by '5' gives 125.
	  value = value*10 + code;
	}else if(c==BACKSPACE){		//BS
	  // Backspace drops the last digit by integer division: 125 becomes 12.
	  value = value/10;
	}else if(c==ENTER){	//Enter
	  end();
	}else if(c==' '){
	  value = 0;
	}else if(c==ESC){
	  halt = true;
	  end();
	  shortMessage.set_message("Canceled");
	}
	return inputing_now;
  }
}

/**
 * Builds a string limited to letters, digits, '-', '(' and ')'; the other keys work as in
 * InputInteger.
 */
class InputString{
  boolean inputing_now;
  boolean halt;
  String value;
  
  InputString(){
    inputing_now = false;
	halt=false;
	value = "";
  }
  
  public void start(){
	start("");
  }
  
  public void start(String init){
    inputing_now = true;
	halt = false;
	value = init;
  }
  
  public void end(){
    inputing_now = false;
  }
  
  public boolean keyin(char c){
    boolean err = true;
	if(c>='a'&&c<='z'){ err=false;}
	else if(c>='A'&&c<='Z'){ err=false;}
	else if(c>='0'&&c<='9'){ err=false;}
	else if(c=='-'||c=='('||c==')'){ err=false;}
	
	if(!err){
	  value += c;
	}else if(c==BACKSPACE){		//BS
	  if(value.length()>0){
		value = value.substring(0,value.length()-1);
	  }
	}else if(c==ENTER){	//Enter
	  end();
	}else if(c==' '){
	  value = "";
	}else if(c==ESC){	//Esc
	  halt = true;
	  end();
	  shortMessage.set_message("Canceled");
	}
	return inputing_now;
  }
}

/**
 * Tracks whether Shift, Ctrl and the left and right arrow keys are held, set by push and cleared
 * by release with a key code.
 */
class KeyStatus{
  boolean ctrl =false;
  boolean shift;
  boolean right;
  boolean left;
  
  KeyStatus(){
    shift=false;
	right=false;
	left =false;
  }
  
  public void push(int kc){
    switch (kc) {
	  case SHIFT:
	    shift=true;
	    break;
	  case CONTROL:
	    ctrl=true;
	    break;
	  case LEFT:
	    left=true;
	    break;
	  case RIGHT:
	    right=true;
	    break;
	  default:
	    break;
	}
  }
  
  public void release(int kc){
    switch (kc) {
	  case SHIFT:
	    shift=false;
	    break;
	  case CONTROL:
	    ctrl=false;
	    break;
	  case LEFT:
	    left=false;
	    break;
	  case RIGHT:
	    right=false;
	    break;
	  default:
	    break;
	}
  }
}

/**
 * Status line shown for Delay_message milliseconds after the last set_message and echoed to the
 * console unless noconsole is set.
 */
class ShortMessage{
	private int start;
	private String message;
	
  ShortMessage(){
	start = millis() ;
	message ="";
  }
  
  public void clear(){
	message ="";  
  }
  
  public void set_message (String str){
    set_message(str,false);
  } 

  public void set_message (String str, boolean noconsole){
    message = str;
	if(!noconsole){
	  println(str);  //コンソールにも結果を表示
	}
    start = millis() ;	
  } 
  
  public void display_short_message(int x,int y){
	// Each set_message restarts the timer, so a new message always gets its full two seconds.
	if(millis() - start < Delay_message){
      fill(200,200,200); 
      textSize(16);
      text(message, x,y);  
    }
  }  
}
 
// --------------------------------------------------
// Begin Drag Image(Drop) function

public void drop_init() {
  // Relies on the default renderer's native surface being an AWT Component that can receive drops.
  component = (Component)surface.getNative();

  dropTarget = new DropTarget(component, new DropTargetListener() {
    public void dragEnter(DropTargetDragEvent dtde) {}
    public void dragOver(DropTargetDragEvent dtde) {}
    public void dropActionChanged(DropTargetDragEvent dtde) {}
    public void dragExit(DropTargetEvent dte) {}

    public void drop(DropTargetDropEvent dtde) {
      // The drop must be accepted before the transferred data can be read.
      dtde.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
      Transferable trans = dtde.getTransferable();
      List<File> fileNameList = null;
      if (trans.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
        try {
          fileNameList = (List<File>)trans.getTransferData(DataFlavor.javaFileListFlavor);
        } 
        catch (UnsupportedFlavorException | IOException e) {
        }
      }
      // A drop without a file list, or one whose data cannot be read, is ignored.
      if(fileNameList == null){
        return;
      }
      fileSelected(fileNameList);
    }
  }
  );
}
// End File dropping(drag) function
// --------------------------------------------------



// ---- 基本定義 ----

final int Max_measure	= 32;
/**
 * Each constant below is read only at the point of use, so changing one affects every screen that
 * shows it.
 */
final boolean Force_update = false;
final double Initial_scale	= 1.0;
/**
 * Each + multiplies the scale by 1.5, so from 1 it goes to 1.5 and then 2.25.
 */
final double Scale_rate	= 1.5;
final int Plot_size			= 5;
/**
 * Plot colours as RGB rows, cycled by Plot.change_color.
 */
final int[][] Plot_color	= {{255,80,80}, {255,255,255}, {0,0,0}};	//design(明，暗）
final int[][] Define_stick = new int[0][];
final String	Export_ext			= ".txt";		//.txtで固定にする
final String[] filter_name = {"GRAY", "INVERT"};
/**
 * Parallel to filter_name; CurrentImage.filter_no indexes both, with -1 meaning no filter.
 */
final int[] filter_type = {GRAY, INVERT};
/**
 * Pause after an export during which draw skips the image.
 */
final int Delay_rectime = 250;  //[ms]


/**
 * The image being measured, together with its points, marker style, line definitions, point limit
 * and filter choice.
 */
class CurrentImage{
  PImage	img;
  int       max_measure;
  final boolean enable_scale = true;	//画像を取りこんだときに、リサイズするかどうかのグローバルフラグ
  OneData   data;
  Plot      plotMark;
  Stick     stick;
  int       filter_no; 
  
  CurrentImage(){
	img = null;
	max_measure=Max_measure;
	filter_no = -1;
	plotMark = new Plot();
	stick = new Stick();
	data = new OneData();
  }

  /**
   * On a fresh load the old points are cleared; on reload they are kept so rescaling or changing
   * the filter does not lose them.
   */
  public PImage loading (PImage img0, boolean reload) {
    if(!reload){	//再ロードの場合は、dataをクリアしない
	  data.all_clear();
    }
	img = img0;
	apply_filter();
	
	  data.org_width = img.width;
	  data.org_height = img.height;
	  // org_width and org_height are taken before resizing, so they always record the file's own
	  // size.
	  if(data.scale!=1){
		img.resize((int)(img.width*data.scale),(int)(img.height*data.scale));
	  }
	// The extra 40 pixels below the image hold the status line, and clicks there are outside the
	// image.
	surface.setSize(img.width,img.height+40);
	surface.setVisible(true);
	return img;
  } 
  
  public int measure(int x,int y){
    // Rejects clicks whose row-major index lies past the pixel array, such as clicks in the status
    // strip.
    if(x + y*img.width >= img.pixels.length){	//x,yのmaxでもそこをデータとみなすので、(-1)はしない
	  return data.num;
	}
	boolean skip=false;
	// (-1,-1) is the skip marker: it is recorded without a colour.
	if(x==-1 && y==-1){
      skip = true;
	}
	// Once the limit is reached further clicks are ignored; 0 means no limit.
	if(max_measure>0 && data.num>=max_measure){
	  return data.num;
	}
	  data.add_point(x,y);		
	  if(!skip){	//skipの場合は色情報を入れない
	    data.get_color(img,x,y);
	  }
	  if(skip){
	    shortMessage.set_message( data.num + " : " + "Skipped" );		
	  }else{
	    shortMessage.set_message( data.num + " : " + "(" + x + ", " + y + ")=" + data.col2str(data.num-1));		
	  }
	//max measure までいったら次のファイルへ進む
	if(max_measure>0 && data.num>=max_measure){  
	  // Reaching the limit saves at once and moves on, so at the default of 32 the 32nd click
	  // saves the file.
	  ex_file.flush_data();
	  if(im_file.folder_mode){
	    if(im_file.next_image()==null){
	    	im_file.quit_folder_mode();
	  	}
	  }else{
	    open_fileselector();
	  }
	}
	return data.num;
  }

  /**
   * Lowers num before shortening, as delete_point needs; at 3 points it leaves 2 and reports "Back
   * to 3", the next point to measure.
   */
  public int back(){
	data.num--;
	if(data.num<=0){
	  data.points_clear();
	}else{
	  data.delete_point();
	}
    shortMessage.set_message( "Back to " + (data.num+1));
	return data.num;
  }
  public int skip(){
    return measure(-1,-1);
  }
  
  /**
   * Multiplies the scale by rate, or resets it to 1 when rate is 0, and moves existing points to
   * match.
   */
  public void rescale(double rate){
    double pre_scale = data.scale;
	if(rate==0){
	  if(data.scale==1){
		return;
	  }
	  data.scale = 1;
	}else{
      data.scale = data.scale * rate;
	}
	
	if(data.num>0){
	  for(int n =0; n<data.num; n++){
		if(data.px[n]==-1){ continue; }	//skipはそのまま
		// Converts through the old scale: a point at 100 and scale 1, zoomed by 1.5, moves to 150.
		data.px[n] = (int)(data.px[n] / pre_scale * data.scale);
		data.py[n] = (int)(data.py[n] / pre_scale * data.scale);
	  }
	}
	shortMessage.set_message( "Change scale " + floorN((float)pre_scale,4) + " -> " + floorN((float)data.scale,4) );
	// Reloads the file so the resize starts from the original image rather than from an already
	// resized one.
	if(ci.img!=null){ im_file.reload(); }	//メニュー画面では閉じた画像を開き直さない
  }

  /**
   * Cycles -1, 0, 1 and back to -1, then reloads so the new filter is applied to the unfiltered
   * image.
   */
  public void change_filter(){
    filter_no++;	//-1:none, 0:GRAY, 1:INVERT
	if(filter_no>=filter_type.length){
      filter_no = -1;  
	}
	if(ci.img!=null){
	  im_file.reload();
	}
  }
  
  public void apply_filter(){
    if(filter_no>=filter_type.length){
      filter_no = -1;  
	}
	if(ci.img==null){
	  return;
	}
    if(filter_no>=0){
      img.filter(filter_type[filter_no]);
	}
  }
  
}	

/**
 * Loads images singly or from an ordered list of files, and keeps the current path for reloads and
 * exports.
 */
class ImportImageFile{
  String fullpathname = null;
  boolean folder_mode = false;
  String  folder_mode_folder;
  File [] files = null;
  int f_no =0;
  SortingFileList sortingFileList;
  
  ImportImageFile(){
	folder_mode_folder ="";
  }
  
  /**
   * A null path reloads fullpathname. A file that fails to load returns null and leaves the
   * current image and points in place.
   */
  public PImage load(String path) {
	boolean reload = false;
	if(path==null){
	  //パスがnullの場合 = 再ロード
	  reload = true;
    }
	if(!reload){
	  fullpathname = path; 
	}
	PImage img0;
	if((img0 = loadImage(fullpathname))==null){
	  return null;
	}
	shortMessage.set_message( "Loaded image: "+fullpathname );	
    img0 = ci.loading(img0,reload);
	if(!reload){
	  //前回のデータがあれば、それを読み込んでdraw
	  OneData onedata;
	  ImportMeasuredFile imt_file = new ImportMeasuredFile();
	  // Looks for a saved data file at the image path plus ".txt"; a missing or invalid one leaves
	  // the new, empty data.
	  if((onedata=imt_file.read(fullpathname + Export_ext)) != null){
	    ci.data = onedata;
		//データをスケール分補正する
		for(int i=0;i<onedata.num;i++){
		  if(onedata.px[i]==-1){ continue; }	//skipはそのまま
		  // read gave original-image pixels, so they are multiplied back by the saved scale: 200
		  // at scale 1.5 becomes 300.
		  onedata.px[i] = (int)(onedata.px[i]*onedata.scale);
		  onedata.py[i] = (int)(onedata.py[i]*onedata.scale);
		}
		// ci.loading ran with the old scale, so the image is reloaded to resize it to the scale
		// just imported.
		reload();
	  }
	}
	return img0;
  }
  
  public PImage reload(){
	if(fullpathname==null){
	  return null;
	}
  	return load(null); 
  }  

  /**
   * Puts the filtered, sorted list in place, saves the previous image's points and opens the first
   * readable image; with none, folder mode ends.
   */
  public void open_files(File[] f){

	f_no=0;
	folder_mode = true;
	
	sortingFileList = new SortingFileList(f,extensionListOfImage);
	files = sortingFileList.sort();
	
	ex_file.flush_data();	//ファイル切り替わるので、前の画像・データは保存しておく
	if(next_image(true)==null){
	  quit_folder_mode();
	}
  }
  
  public void folderSelected(File selection){
	if(selection == null){
	  //Cancelが押された
	  return;
	}
	folder_mode_folder = selection.getAbsolutePath();
	shortMessage.set_message("User select folder = " + folder_mode_folder);
	open_files(selection.listFiles());
  }
  
  public PImage next_image(){
    return next_image(false);  
  }
  
  /**
   * Moves past the current file unless firsttime, then skips data files, directories and files
   * that loadImage cannot read. Off the end it returns null with f_no equal to files.length.
   */
  public PImage next_image(boolean firsttime){
	PImage ret = null;
	if(!firsttime){
	  f_no++;
	}
	while(f_no < files.length){
	  if(!files[f_no].getPath().endsWith(Export_ext) && !files[f_no].isDirectory()){
		if((ret = loadImage(files[f_no].getAbsolutePath()))!=null){
		  break;	//画像ならここで抜ける。画像でなかったら、nullが帰ってくるのでもう一度
		}
	  }
	  f_no++;
	}
	if(ret==null){	//画像が１つもファイルにない場合nullのまま
	  return null;
	}
	// Loads the found file again through load so that the path, data file and scale handling
	// apply.
	ret = load(files[f_no].getAbsolutePath());
	return ret;
  }
  
  /**
   * Goes back one image: f_no is lowered by 2 because next_image adds 1, and index 1 returns to 0
   * through the firsttime path.
   */
  public void retry_image(){
    if(folder_mode){
      if(f_no>=1){
        if(f_no==1){
		  f_no=0;
		  next_image(true);  
		}else{
          f_no -= 2;
		  next_image(false);
		}		
	  } 
	}
  }  
  
  /**
   * Moves forward only when a later file exists; this does not save the points first.
   */
  public void skip_image(){
    if(folder_mode){
      if(f_no<=files.length-2){
		next_image(false);  
	  } 
	}
  }
    
  /**
   * Clearing the image returns draw to the menu.
   */
  public void quit_folder_mode(){
    folder_mode = false;
	ci.img = null;
  }
}

/**
 * Writes the current points next to the image and briefly marks that an export just happened.
 */
class ExportFile{
  String dest_filename;
  PrintWriter output;
  boolean recording;
  int delay_rectime;
  
  ExportFile(){
	dest_filename = "";
	output = null;
  }
  
  public void start_recording(){
	recording=true;
	delay_rectime=millis();
  }
  
  /**
   * Turns itself off once Delay_rectime has passed since the last export.
   */
  public boolean recording_now(){
    if(millis()-delay_rectime > Delay_rectime){
      recording = false;
	}
    return recording;
  }
  
  /**
   * Writes a header line with scale, width, height, image name, timestamp, point count and skip
   * count, then one row per point with its index, coordinates and colour.
   */
  public void export_data(){
    int cnt=0; 

	//出力先ファイル名
	dest_filename = im_file.fullpathname + Export_ext;

    output = createWriter( dest_filename );
    if( output != null ) {
	  File fp = new File(im_file.fullpathname);

      // Four-digit year followed by two-digit month, day, hour, minute and second, with no
      // separators.
      String dateString = str(year()) + nf(month(),2) + nf(day(),2) + nf(hour(),2) + nf(minute(),2) + nf(second(),2);
      //txtファイル１行目
      output.print(ci.data.scale + "\t" + ci.data.org_width + "\t" + ci.data.org_height + "\t" + fp.getName() + "\t" + dateString );
      //txtファイル１行目の続き（計測数とスキップ数）
      output.println("\t" + (ci.data.num) + "\t" + ci.data.countSkip());

      for (cnt=0; cnt<ci.data.num; cnt++) {
	  	output.print(cnt + "\t" + ci.data.px[cnt] + "\t" + ci.data.py[cnt]);
		output.println("\t" + ci.data.col_R[cnt] + "\t" + ci.data.col_G[cnt]+ "\t" + ci.data.col_B[cnt]);
      }  
      output.flush();
      output.close();
      shortMessage.set_message( "Completed exporting all data to "+ dest_filename );
	  // Clearing after a successful write means a second flush_data finds no points and writes
	  // nothing more.
	  ci.data.all_clear();
	  start_recording();
    }else{
	  shortMessage.set_message("Error: Can't output data to file ="+dest_filename);
	}  
  }
  
  /**
   * Saves only when an image is open and has points, but always closes the image.
   */
  public void flush_data(){			//次の画像データに移るとき（計測する画像を変えるとき）
	if(ci.img!=null && ci.data.num>0){
  	  export_data();
	} 
	ci.img = null;
  }  	
}



	
	
  /**
   * Starts the sketch by class name and passes any command-line arguments on to Processing.
   */
  static public void main(String[] passedArgs) {
    String[] appletArgs = new String[] { "gokuraku_measure" };
    if (passedArgs != null) {
      PApplet.main(concat(appletArgs, passedArgs));
    } else {
      PApplet.main(appletArgs);
    }
  }
}
