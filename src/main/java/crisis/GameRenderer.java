/*
 * Renders a level's tile map through a cached 300x300 offscreen image, copies image regions to the
 * screen with edge clipping, loads level files and sprite rectangle tables, and draws fixed-width
 * bitmap text. loadMap fills a Level with a tileset image, a rect table and three byte arrays of
 * (tile x, tile y, rect index) triples. drawLevel later paints those triples into the level's
 * buffer and copies the visible window out through drawRegion. Text is drawn one cell per
 * character, using glyphIndex and drawRegion. The static screen must be assigned before drawing or
 * loading, because drawRegion, loadRegions and loadMap read its clip size, sprite regions and
 * images, and use its class for resource lookup.
 */
package crisis;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Рендерер игры
 *
 */
public final class GameRenderer{
  /**
   * Each entry is one radio message split into display lines; initTexts replaces the array on
   * every construction.
   */
  public static String[][] radioMessages = null;
  /**
   * Mission-end lines, built the same way; the third entry holds only an empty line.
   */
  public static String[][] missionMessages = null;
  public static GameScreen screen = null;
  /**
   * Ограничение по мин и максимуму для чисел
   *
   */
  public final int clamp(int x, int min, int max){
    // max is applied before min, so when min exceeds max the result is min: clamp(5, 10, 3) first
    // becomes 3, then 10.
    int z = x;
    if(z > max) z = max;
    if(z < min) z = min;
    return z;
  }
  /**
   * 
   * Конструктор загрузки текстов
   */
  public GameRenderer(){
    // Each new instance rebuilds the static text arrays, replacing whatever an earlier instance
    // set.
    initTexts();
  }
  /**
   *
   * Отрисовка уровня на переданном канвасе графики
   */
  public final void drawLevel(Level level, int x, int y, int clipx1, int clipy1, int clipx2, int clipy2, Graphics g){
    // Fast path: the cached buffer already spans the view, whose world origin is (x, y) and whose
    // size is clipx2 by clipy2, so the view is copied to screen position (clipx1, clipy1) without
    // redrawing tiles. With bufferX 438, x 500 and width 176, 438 + 300 = 738 covers the view's
    // right edge at 676.
    if((level.buffer != null) && ((level.bufferX <= x) && (level.bufferX + 300 >= x + clipx2)) && 
          ((level.bufferY <= y) && (level.bufferY + 300 >= y + clipy2))){
        drawRegion(g, level.buffer, clipx1, clipy1, x - level.bufferX, y - level.bufferY, clipx2, clipy2);
      return;
    }

    // The buffer is created once per Level and then reused; only its world position changes.
    if(level.buffer == null){
      level.buffer = Image.createImage(300, 300);
      level.graphics = level.buffer.getGraphics();
    }

    int tile_x;
    int tile_y;
    int rectnum;
    int sx;
    int sy;
    int cx;
    int cy;
    int clip_w;
    int clip_h;
  Rect irect;

    Image tileSet = level.tileSet;
    int tileCount = level.tileData.length;
    int flagCount = level.flagData.length;
    int mapCount = level.mapData.length;
    // буфер 300x300 центрируется вокруг видимой области
    level.bufferX = x - (300 - clipx2 >> 1);
    level.bufferY = y - (300 - clipy2 >> 1);
    int tx = x - (300 - clipx2 >> 1);
    int ty = level.bufferY;
    level.graphics.setClip(0, 0, 300, 300);

    // координаты тайлов здесь со знаком
    for(int ldi = 0; ldi < tileCount; ldi += 3){
      tile_x = level.tileData[ldi];
      tile_y = level.tileData[ldi+1];
      rectnum = level.tileData[ldi+2];
      sx = (tile_x << 3) - tx;
      sy = (tile_y << 3) - ty;
      // Tiles whose corner lies 70 or more pixels before the buffer, or at or past its far edge,
      // are skipped. The next test also drops tiles whose rect ends before the buffer starts.
      if(((sx > -70) && (sx < 300)) && ((sy > -70) && (sy < 300))){
        irect = level.rects[rectnum];
        if((irect != null) && ((sy + irect.height > 0) && (sx + irect.width > 0))){
          // The whole tileset is drawn offset so that the rect's corner (irect.x, irect.y) lands
          // at (sx, sy). The clip keeps only a rect-sized window, so one image serves every tile.
          level.graphics.setClip(sx, sy, irect.width, irect.height);
          level.graphics.drawImage(tileSet, sx - irect.x, sy - irect.y, Graphics.TOP | Graphics.LEFT);
        }
      }
    }

    // Second pass, drawn over the first. Coordinates are read as unsigned 0 to 255, so a byte of
    // -1 becomes tile 255, which is 2040 pixels.
    for(int lj = 0; lj < flagCount; lj += 3){
      tile_x = level.flagData[lj];
      tile_y = level.flagData[lj+1];
      if(tile_x < 0) tile_x = 256 + tile_x;
      if(tile_y < 0) tile_y = 256 + tile_y;
      rectnum = level.flagData[lj+2];
      sx = (tile_x << 3) - tx;
      sy = (tile_y << 3) - ty;
      if(((sx > -70) && (sx < 300)) && ((sy > -70) && (sy < 300))){
        irect = level.rects[rectnum];
        if((irect != null) && ((sy + irect.height > 0) && (sx + irect.width > 0))){
          level.graphics.setClip(sx, sy, irect.width, irect.height);
          level.graphics.drawImage(tileSet, sx - irect.x, sy - irect.y, Graphics.TOP | Graphics.LEFT);
        }
      }
    }
    
    // Top pass. Here the clip is also trimmed to the buffer bounds: a rect 32 wide at sx -10 gets
    // clip x 0 and width 22.
    for(int i = 0; i < mapCount; i += 3){ 
      tile_x = level.mapData[i];
      tile_y = level.mapData[i+1];
      if(tile_x < 0) tile_x = 256 + tile_x;
      if(tile_y < 0) tile_y = 256 + tile_y;
      rectnum = level.mapData[i+2];
      sx = (tile_x << 3) - tx;
      sy = (tile_y << 3) - ty;
      if(((sx > -70) && (sx < 300)) && ((sy > -70) && (sy < 300))){
        irect = level.rects[rectnum];
        if((irect != null) && ((sy + irect.height > 0) && (sx + irect.width > 0))){
          clip_h = irect.height;
          clip_w = irect.width;
          cy = sy;
          cx = sx;
          if (sx < 0) { clip_w += cx; cx = 0; }
          if (cy < 0){ clip_h += cy; cy = 0; }          
          if (clip_h + cy >= 300) clip_h = 300 - cy;
          if (clip_w + cx >= 300) clip_w = 300 - cx;
          level.graphics.setClip(cx, cy, clip_w, clip_h);
          level.graphics.drawImage(tileSet, sx - irect.x, sy - irect.y, Graphics.TOP | Graphics.LEFT);
        }
      }
    }

    if(level.buffer != null){
      // Copies the view out of the freshly centred buffer; the source offset equals the margin
      // computed above.
      drawRegion(g, level.buffer, clipx1, clipy1, x - level.bufferX, y - level.bufferY, clipx2, clipy2);
    }
  }

  /**
   *  Нарисовать часть картинки с отсечением по границам экрана
   * 
   */
  public final void drawRegion(Graphics g, Image src, int x, int y, int src_x, int src_y, int src_w, int src_h){
    // The unclamped destination corner is kept, so trimming the left or top edge narrows the clip
    // without shifting the picture. For x -10 and width 30, the clip becomes x 0 and width 20,
    // while the image is still drawn 10 pixels to the left.
    int top = y;
    int left = x;
    int dest_h = src_h;
    int dest_w = src_w;
    
    if(x < 0){
      dest_w += x;
      // The region lies entirely left of the screen, so there is nothing to draw.
      if(dest_w <= 0) return;
      x = 0;
    }

    if(y < 0){
      dest_h += y;
      if(dest_h <= 0) return;
      y = 0;
    }

    // Right and bottom edges are limited by the screen's clip size, while the early exits below
    // compare against the full screen size.
    if(dest_h + y >= screen.clipHeight) dest_h = screen.clipHeight - y;
    if(dest_w + x >= screen.clipWidth) dest_w = screen.clipWidth - x;

    if(x >= GameScreen.screenWidth) return;
    if(y >= GameScreen.screenHeight) return;
    
    g.setClip(x, y, dest_w, dest_h);
    g.drawImage(src, left - src_x, top - src_y, Graphics.TOP | Graphics.LEFT);
    // Restores a full-screen clip, so callers cannot rely on a clip they set before the call.
    g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
  }
  
  /**
   *  Заполнение таблицы спрайтов по имени картинки
   * 
   */
   public final void loadRegions(String image_name, Rect[] dest){
    Hashtable regions;
    Enumeration ids;
    Integer id;
    // Looks up this image's table mapping Integer ids to Rects. An image name with no table gives
    // null, and keys() then throws NullPointerException. Each id must be below dest.length; slots
    // not listed keep their old value.
    regions = (Hashtable) screen.spriteRegions.get(image_name);
    ids = regions.keys();
    while(ids.hasMoreElements()){
      id = (Integer) ids.nextElement();
      dest[id.intValue()] = (Rect) regions.get(id);
    }
  }
  /**
   *  Чтение целого 4 байта из потока в порядке little-endian
   * 
   */
   public final int readInt(DataInputStream dis) throws IOException {
    // DataInputStream reads big-endian, so the bytes are reversed to get a little-endian value.
    // Bytes 01 00 00 00 read as 0x01000000; t1 takes the top byte, 1, and the result is 1.
    int num = dis.readInt();
    int t1 = ((num >> (3 << 3)) & 0xff);
    int t2 = ((num >> (2 << 3)) & 0xff) << 8;
    int t3 = ((num >> (1 << 3)) & 0xff) << 16;
    int t4 = ((num >> (0 << 3)) & 0xff) << 24;
    return t4 | t3 | t2 | t1;
  }
  /**
   *  Грузим уровень из файла
   * 
   */
   public final void loadMap(String filename, Level level){
    InputStream is = null;
    try{
    // A position far off the map makes the next drawLevel fail its cover test, so the reused
    // buffer is redrawn with the new level's tiles whenever x + clipx2 exceeds -700.
    level.bufferX = -1000;
    level.bufferY = level.bufferX;
    is = screen.getClass().getResourceAsStream(filename);
    DataInputStream dis = new DataInputStream(is);
     // Header: one byte and two length-prefixed strings are skipped, and the third string names
     // the tileset.
     dis.readByte();
    readString(dis);
    readString(dis);
    String elem = readString(dis);
    // The last four characters are replaced with .png and a leading slash is added, so map.tga
    // becomes /map.png. A name shorter than four characters makes substring throw.
    String image_name = "/" + elem.substring(0, elem.length() - 4) + ".png";
    level.tileSet = screen.getImage(image_name);
    // Every rect index read from the layer data below must be under 143.
    level.rects = new Rect[143];
    loadRegions(image_name, level.rects);

    // Three layers follow, each a little-endian count and then that many bytes, stored in the
    // order drawLevel paints them, bottom first.
    int sizeBackMap = readInt(dis);
    level.tileData = new byte[sizeBackMap];
    for(int i = 0; i != sizeBackMap; i++){
        level.tileData[i] = dis.readByte(); 
      }
    
    int sizeAMap = readInt(dis);
    level.flagData = new byte[sizeAMap];
    for(int i = 0; i != sizeAMap; i++){
        level.flagData[i] = dis.readByte(); 
      }
    
    int sizeMap = readInt(dis);
    level.mapData = new byte[sizeMap];
    for(int i = 0; i != sizeMap; i++) {
        level.mapData[i] = dis.readByte(); 
      }
    }catch(IOException exc){
      System.err.println(exc.toString());
    }finally{
      // Any failure while closing is ignored.
      try{ is.close(); }catch(Exception exc){}
    }
  }
  /**
   *  Чтение строки с предшествующей длиной из файла
   * 
   */
  public final String readString(DataInputStream dis) throws IOException{
    // A count of zero yields an empty string. Bytes are decoded with the platform default charset.
    int size = readInt(dis);
    byte[] tb = new byte[size];
    for(int i = 0; i != size; i++) {
      tb[i] = dis.readByte();
    }
    return new String(tb);
  }
  
  /**
   * 
   *  Нарисовать текст на канвасе
   * 
   */
  public final void drawText(Graphics g, Image src, int x, int y, Rect[] rectTable, String s){
    Rect dr; 
    // Every character, drawn or not, advances the pen by MENU_PADDING. Spaces and characters
    // without a glyph therefore leave a blank cell, and textWidth stays exact: with a padding of
    // 8, "ab" at x 10 puts its glyphs at 10 and 18.
    if(s.length() > 0){
    char c;
    int k = x;
    int glyph; 
    for(int i = 0; i != s.length(); i++){
      c = s.charAt(i);
      glyph = glyphIndex(c);
      if(((c != ' ') && (glyph != -1)) &&(rectTable[glyph] != null)){
        dr = rectTable[glyph];
        drawRegion(g, src, k, y, dr.x, dr.y, dr.width, dr.height);
     }
     k += GameScreen.MENU_PADDING;
    }
   }
  }
  /**
   *  Сколько места будет занимать на экране текст - и надо что бы совпало с выше
   * 
   */
  public final int textWidth(String s){
    // Matches drawText's fixed advance: five characters take five cells, whatever they are.
    return s.length() * GameScreen.MENU_PADDING;
  }
  
  /**
   *  Индекс глифа шрифта для символа, -1 если глифа нет
   * 
   */
  public final int glyphIndex(char c){
   // Upper and lower case Cyrillic letters share one glyph. Letters map to 75 through 105, with й
   // reusing и's 83. Punctuation maps to 106 through 111 and 140 through 141, ',' to 66 and '@' to
   // 65. Digits 1 to 9 map to 112 through 120, and 0 to 121. Any other character, including Latin
   // letters and ё, gives -1.
   if((c == 'а') || (c == 'А')){
         return 75;
    }else if((c == 'б') || (c == 'Б')){
      return 76;
    }else if((c == 'в') || (c == 'В')){
      return 77;
    }else if((c == 'г') || (c == 'Г')){
      return 78;
    }else if((c == 'д') || (c == 'Д')){
      return 79;
    }else if((c == 'е') || (c == 'Е')){
      return 80;
    }else if((c == 'ж') || (c == 'Ж')){
      return 81;
    }else if((c == 'з') || (c == 'З')){
      return 82;
    }else if((c == 'и') || (c == 'И')){
      return 83;
    }else if((c == 'й') || (c == 'Й')){
      return 83;
    }else if((c == 'к') || (c == 'К')){
     return 84;
     }else if((c == 'л') || (c == 'Л')){
      return 85;
    }else if((c == 'м') || (c == 'М')){
      return 86;
    }else if((c == 'н') || (c == 'Н')){
      return 87;
    }else if((c == 'о') || (c == 'О')){
      return 88;
    }else if((c == 'п') || (c == 'П')){
      return 89;
    }else if((c == 'р') || (c == 'Р')){
      return 90;
    }else if((c == 'с') || (c == 'С')){
      return 91;
     } else if((c == 'т') || (c == 'Т')){
      return 92;
    } else if((c == 'у') || (c == 'У')){
      return 93;
    } else if((c == 'ф') || (c == 'Ф')){
      return 94;
    }else if((c == 'х') || (c == 'Х')){
      return 95;
     }else if((c == 'ц') || (c == 'Ц')){
     return 96;
    }else if((c == 'ч') || (c == 'Ч')){
     return 97;
    }else if((c == 'ш') || (c == 'Ш')){
     return 98;
    }else if((c == 'щ') || (c == 'Щ')){
     return 99;
    }else if((c == 'ы') || (c == 'Ы')){
      return 100;
    }else if((c == 'ъ') || (c == 'Ъ')){
     return 101;
    }else if((c == 'ь') || (c == 'Ь')){
     return 102;
     }else if((c == 'э') || (c == 'Э')){
     return 103;
    }else if((c == 'ю') || (c == 'Ю')){
     return 104;
    }else if((c == 'я') || (c == 'Я')){
     return 105;
    }else if(c == ':'){
      return 106;
    }else if(c == '.'){
      return 107;
    }else if(c == '\''){
      return 108;
    }else if(c == '-'){
      return 109;
    }else if(c == '*'){
      return 111;
    }else if(c == '#'){
      return 110;
    }else if(c == '?'){
      return 140;
     }else if(c == '!'){
     return 141;
    }else if(c == ','){
     return 66;
    }else if(c == '1'){
      return 112;
    }else if(c == '2'){
      return 113;
    }else if(c == '3'){
      return 114;
    }else if(c == '4'){
      return 115;
    }else if(c == '5'){
      return 116;
    }else if(c == '6'){
      return 117;
    }else if(c == '7'){
      return 118;
    }else if(c == '8'){
      return 119;
    }else if(c == '9'){
      return 120;
    }else if(c == '0'){
      return 121;
    }else if(c == '@'){
       return 65;
    }
    return -1;
  }
 /**
   *
   * Тексты радиоперехватов и сообщений о завершении миссий
   */
  public final void initTexts(){
    // Six messages; each inner array lists the lines shown one under another.
    radioMessages = new String[][]{
     {"Из радиоперехвата  ", "на частоте 112.7 ","от 2.6.1967 11:20.","'- Прием, прием!", "Тринадцатый, как ", "слышите меня?",
      "Говорит центр!" , "- Слышу вас", "нормально!","Центр, прием! ", "- Продвигайтесь к ", "лагерю противника. ", 
      "Перед выполнением ", "задания отключите ", "сигнализацию,", "обесточив лагерь! ", "Как поняли меня? ", "Прием!", 
      "- Понял вас, центр!", "Конец связи\u2026 '"
    },
    {"Из радиоперехвата ", "на частоте 112.7 от ","2.6.1967 13:47.", "-Тринадцатый, говорит","центр, прием!", 
      "- Слышу вас,центр!","Прием!", "- Ваша цель-чертежи", "секретного лазерного", "оружия,хранящегося в ", "бункере. Ключи от ",
       "бункера у одного из ","офицеров базы! ", "Заберите у офицера ", "ключи и откройте ", "ими бункер! Как ",
       "слышите меня? Прием!", "- Слышу вас", "нормально! ", "Приступаю к", "исполнению!"
    },
    {"Из радиоперехвата ", "на частоте 112.7 от ","2.6.1967 15:21.","-Центр, центр, это ", "тринадцатый! Прием! ",
     "Документы у меня! В ", "лагере тревога! ", "Меня преследуют!  ", "Прием!", "-Тринадцатый, это ","центр! Прием! ", 
      "Двигайтесь к месту...",
      "(помехи)... ","добравшись, ", "отстреливайтесь из ", "пулемета.... (помехи): ", "Прибудет ", "вертолет!...  ' "
    },
    {"Из радиоперехвата ", "на частоте 113.2 от ", "17.7.1967 6:01.","-...Как поняли меня, ", "тринадцатый? ", "Хранилище - круглая ", "цистерна с желтым ",
      "символом на ней! ", "...Прием!", "- Понял вас, центр!","Хранилище будет","взорвано! Прием!", "- И не забудьте,", "после установки", "бомбы у вас есть", 
      "5 секунд на то,", "чтобы покинуть","зону взрыва!..."
    },
    { "Из радиоперехвата ", "на частоте 113.2 от ","17.7.1967 10:52.",    
      "- Центр, говорит ", "тринадцатый! Центр, ", "говорит тринадцатый!", 
      "- Слышу вас, ", "тринадцатый! ", "Говорит центр, прием!", 
      "- Задание выполнено, ", "хранилище со ", "стратегическим ", "сырьем уничтожено! ", "Прием!", 
      "-Тринадцатый, ","говорит центр! ", "Самолет забрать Вас ", "не может!Выбирайтесь ", "сами!... ", 
      "Используйте технику ", "противника! ", "Попробуйте угнать ", "танк из ангара! ", "Удачи...Прием!"
    },
    {"Из радиоперехвата ", "на частоте 113.2 от ","17.7.1967 16:33.","- Говорит центр! ", "Как слышите меня, ","тринадцатый? Прием!", "- Слышу вас, ","центр, прием. ", 
      "Продвигаюсь по ", "тылам противника! ", "Захваченный ранее ", "вражеский танк ", "потерял в бою! Иду ",
      "к границе. Прием!", "-Ждем Вас, ","тринадцатый! До ", "скорой встречи!","Конец связи.' "
    }};
    // Six entries, like radioMessages. Entry 2 holds a single empty line, so that mission shows no
    // text.
    missionMessages = new String[][]{
    {"Миссия завершена. ","Секретный код ","378546 : Танк", "Леопард-2. Как","ввести секретный","код - см.инструкцию","к ПК-игре"},
    {"Миссия завершена. ","Секретный код ","549845 : Танк","Черный Орел. Как","ввести секретный","код - см.инструкцию","к ПК-игре"},
    {""},
    {"Миссия завершена. ","Секретный код "," 874653: Танк", "Абрамс М1. Как","ввести секретный","код - см.инструкцию","к ПК-игре"},
    {"Миссия завершена. ","Секретный код ","140329: Танк", "Т-98. Как","ввести секретный","код - см.инструкцию","к ПК-игре"},
    {"МИССИЯ ЗАВЕРШЕНА. ","КОНЕЦ ИГРЫ. КУПИТЕ ","ПК-ВЕРСИЮ ","КАРИБСКОГО КРИЗИСА ","И ИСПОЛЬЗУЙТЕ ","ПОЛУЧЕННЫЕ ","СЕКРЕТНЫЕ КОДЫ. КАК ","- СМ. ИНСТРУКЦИЮ К ","ПК-ИГРЕ "}
    };
  }
}
