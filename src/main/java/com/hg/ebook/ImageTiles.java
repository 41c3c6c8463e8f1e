package com.hg.ebook;

import java.awt.image.BufferedImage;

/**
 * <p>
 * Image tiles by {@link com.hg.ebook.Transition Transition}.
 * </p>
 */
public class ImageTiles
{
   
   /**
    * The entire full image.
    */
   public BufferedImage image;

   public int cellWidth = 0;

   public int cellHeight = 0;
   
   // -2 means no zoom
   public int zoom = -2;

   public int startIndex;

   public int cacheSize = 0;

   public int limit = 0;

   public int pad = 0;
   
   private Transition tiles;
   
   public BufferedImage getImage(int index, int pad)
   {
      BufferedImage img = null;

      if(zoom!=-2 && (limit==-1 || index>=startIndex && index-startIndex<cacheSize*limit)){
         if(tiles==null){
            // Built once, so later changes to image, zoom or cacheSize are ignored.
            tiles = new Transition(null, image, cacheSize*24, zoom);
         }
         // The frame is ((index - startIndex) % cacheSize) * 24 + pad: startIndex 0, cacheSize 4,
         // index 6 and pad 3 give frame 51.
         img = tiles.renderFrame((index-startIndex)%cacheSize*24+pad);
      }else if(zoom==-2 || this.isOutOfRange(index)){
         img = image;
      }
      
      return img;
   }
   
   public boolean isOutOfRange(int index)
   {
      return limit!=-1 && index-startIndex>=cacheSize*limit;
   }

}
