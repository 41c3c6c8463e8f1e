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

   public int x = 0;

   public int y = 0;
   
   // NO_EFFECT shows the image as it is
   public int effect = Transition.NO_EFFECT;

   public int startIndex;

   public int cacheSize = 0;

   public int limit = 0;

   public int pad = 0;
   
   private Transition transition;
   
   public BufferedImage getImage(int step, int frame)
   {
      BufferedImage img = null;

      if(effect!=Transition.NO_EFFECT && (limit==-1 || step>=startIndex && step-startIndex<cacheSize*limit)){
         if(transition==null){
            // Built once, so later changes to image, effect or cacheSize are ignored.
            transition = new Transition(null, image, cacheSize*24, effect);
         }
         // The frame is ((step - startIndex) % cacheSize) * 24 + frame: startIndex 0, cacheSize 4,
         // step 6 and frame 3 give frame 51.
         img = transition.renderFrame((step-startIndex)%cacheSize*24+frame);
      }else if(effect==Transition.NO_EFFECT || this.isOutOfRange(step)){
         img = image;
      }
      
      return img;
   }
   
   public boolean isOutOfRange(int step)
   {
      return limit!=-1 && step-startIndex>=cacheSize*limit;
   }

}
