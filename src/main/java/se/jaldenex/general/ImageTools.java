/*
 * Static helpers that move images between byte arrays, files and BufferedImage through ImageIO,
 * scale them with AWT, and read the screen size from the default toolkit. The byte-array save
 * decodes first with fromByteArray, so bytes that ImageIO cannot read end in the null check of the
 * image save and write nothing.
 */
package se.jaldenex.general;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

public class ImageTools {

    public static void saveToDisk(String fileName, byte[] imageBytes, String ext){
        saveToDisk(fileName, fromByteArray(imageBytes), ext);
    }
    
    public static void saveToDisk(String fileName, BufferedImage image, String ext){
        // A null image, including one that fromByteArray could not decode, writes no file and
        // raises nothing.
        if(image == null){
            return;
        }
        try{
            // A failed write, or a format with no writer, is thrown on to the caller.
            if(!ImageIO.write(image, ext, new File(fileName)))
                throw new IOException("No writer for " + ext);
        }catch(IOException ioe){
            throw new UncheckedIOException(ioe);
        }
    }
    
    public static byte[] getBytes(BufferedImage image, String ext){
        try{
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The boolean result of write is ignored, so a format with no writer gives an empty
            // array; only an IOException gives null.
            ImageIO.write(image,ext,baos);
            return baos.toByteArray();
        }catch(IOException ioe){
            return null;
        }
    }
    
    public static BufferedImage fromByteArray(byte[] imageBytes){
        try{
            // ImageIO.read returns null when no registered reader recognises the bytes, so a null
            // result covers both that case and a read error.
            return ImageIO.read(new ByteArrayInputStream(imageBytes));
        }catch(IOException ioe){
            return null;
        }
    }
    
    public static Image scaleFast(BufferedImage image, int width, int height){
        return image.getScaledInstance(width, height, Image.SCALE_FAST);
    }
    
    public static Image scaleSmooth(BufferedImage image, int width, int height){
        return image.getScaledInstance(width, height, Image.SCALE_SMOOTH);
    }
    
    public static Image scaleSmoothMaxWidth(BufferedImage image, int maxWidth){
        // The height follows the image's own proportions: a 800x600 image with a
        // maxWidth of 400 gives 400 * 600 / 800 = 300.
        return scaleSmooth(image, maxWidth, (int)((double)maxWidth * image.getHeight() / image.getWidth()));
    }
    
    /**
     * Height over width, so a 1920 by 1080 screen gives 1080 / 1920 = 0.5625; the toolkit is
     * queried once for each side.
     */
    public static double getScreenAspect(){
        return (double)getScreenHeight()/(double)getScreenWidth();
    }
    
    public static Dimension getScreenSize(){
        return Toolkit.getDefaultToolkit().getScreenSize();
    }
    public static int getScreenWidth(){
        return getScreenSize().width;
    }
    public static int getScreenHeight(){
        return getScreenSize().height;
    }
}
