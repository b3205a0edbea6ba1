/*
 * Draws frames from a sprite sheet whose frames are stacked vertically in one image. Each paint
 * method clips to one frame-sized rectangle and shifts the whole image up by frame index times
 * frameHeight, so only that frame shows; offX and offY set which point of the frame lands on the
 * given screen position. The frame comes from the shared Game.tick clock, an explicit index, or an
 * entry of an optional frameIndices table. A horizontally mirrored copy serves flipped drawing.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite
{
    public short frameHeight;
    private short frameWidth;
    
    public byte frameCount;
    private byte flipOffX;
    
    private Image image;
    private Image flippedImage;
    private byte offX;
    private byte offY;
    
    private byte[] frameIndices = null;
    
    public Sprite (final String resPath, final int nframes, final int offx, final int offy, final boolean flippable)
    {
        this.loadImage(resPath, nframes, offx, offy, flippable);
        
        this.frameWidth = (short) this.image.getWidth();
        // Frame height is the image height split evenly by nframes: a 96-pixel strip with 4 frames
        // gives 24, and nframes must be at least 1.
        this.frameHeight = (short) (this.image.getHeight() / nframes);
        // Mirrors the anchor: with a 24-pixel frame and offX 4, the flipped copy is drawn 20
        // pixels left of screenx, so the same point of the figure lines up.
        this.flipOffX = (byte) (this.frameWidth - this.offX);
    }
    
    public Sprite (final String resPath, final int nframes, final int offx, final int offy, final boolean flippable, final byte[] frameIndices)
    {
        this.loadImage(resPath, nframes, offx, offy, flippable);
        
        this.frameWidth = (short) this.image.getWidth();
        this.frameHeight = (short) (this.image.getHeight() / nframes);
        this.flipOffX = (byte) (this.frameWidth - this.offX);
        this.frameIndices = frameIndices;
    }
    
    /**
     * Draws the frame picked by the shared Game.tick clock, so sprites with the same frame
     * count animate in step.
     */
    public final void paint (final Graphics g, final int screenx, final int screeny, final boolean flip)
    {
        if (flip)
        {
            // The clip stays set after drawing, so later drawing on g stays inside this frame
            // until the caller resets it.
            g.setClip(screenx - this.flipOffX, screeny - this.offY, this.frameWidth, this.frameHeight);
            switch (this.frameCount)
            {
                case 1:
                    // Anchor 20 is Graphics.TOP | Graphics.LEFT, placing the image's top-left
                    // corner at the given point.
                    g.drawImage(this.flippedImage, screenx - this.flipOffX, screeny - this.offY, 20);
                    break;
                default:
                    // Frame = Game.tick mod frameCount; with 4 frames and tick 6 the image
                    // is raised by 2 frame heights.
                    g.drawImage(this.flippedImage, screenx - this.flipOffX, screeny - this.offY - Game.tick % this.frameCount * this.frameHeight, 20);
                    break;
            }
        }
        else
        {
            g.setClip(screenx - this.offX, screeny - this.offY, this.frameWidth, this.frameHeight);
            switch (this.frameCount)
            {
                case 1:
                    g.drawImage(this.image, screenx - this.offX, screeny - this.offY, 20);
                    break;
                default:
                    g.drawImage(this.image, screenx - this.offX, screeny - this.offY - Game.tick % this.frameCount * this.frameHeight, 20);
                    break;
            }
        }
    }
    
    public final void paintFrame (final int frameIndex, final Graphics g, final int screenx, final int screeny, final boolean flip)
    {
        if (flip)
        {
            g.setClip(screenx - this.flipOffX, screeny - this.offY, this.frameWidth, this.frameHeight);
            g.drawImage(this.flippedImage, screenx - this.flipOffX, screeny - this.offY - frameIndex * this.frameHeight, 20);
        }
        else
        {
            g.setClip(screenx - this.offX, screeny - this.offY, this.frameWidth, this.frameHeight);
            g.drawImage(this.image, screenx - this.offX, screeny - this.offY - frameIndex * this.frameHeight, 20);
        }
    }
    
    /**
     * Needs the constructor that takes frameIndices; idx picks a table entry whose value is the
     * frame row drawn.
     */
    public final void paintIndexed (final int idx, final Graphics g, final int screenx, final int screeny, final boolean flip)
    {
        if (flip)
        {
            g.setClip(screenx - this.flipOffX, screeny - this.offY, this.frameWidth, this.frameHeight);
            g.drawImage(this.flippedImage, screenx - this.flipOffX, screeny - this.offY - this.frameIndices[idx] * this.frameHeight, 20);
        }
        else
        {
            g.setClip(screenx - this.offX, screeny - this.offY, this.frameWidth, this.frameHeight);
            g.drawImage(this.image, screenx - this.offX, screeny - this.offY - this.frameIndices[idx] * this.frameHeight, 20);
        }
    }
    
    /**
     * Draws the whole image with no clip, so on a multi-frame sheet every frame shows.
     */
    public final void paintStatic (final Graphics g, final int screenx, final int screeny, final boolean flip)
    {
        if (flip)
        {
            g.drawImage(this.flippedImage, screenx - this.flipOffX, screeny - this.offY, 20);
        }
        else
        {
            g.drawImage(this.image, screenx - this.offX, screeny - this.offY, 20);
        }
    }
    
    /**
     * Draws at a fixed screen y of 200 whatever screeny is, never mirrored, and advances one frame
     * every 8 ticks: tick 20 with 3 frames gives 20 / 8 = 2, and 2 % 3 = 2.
     */
    public final void paintBottom (final Graphics g, final int screenx, final int screeny, final boolean unused, final int unused2)
    {
        g.setClip(screenx - this.offX, 200 - this.offY, this.frameWidth, this.frameHeight);
        switch (this.frameCount)
        {
            case 1:
                g.drawImage(this.image, screenx - this.offX, 200 - this.offY, 20);
                break;
            default:
                g.drawImage(this.image, screenx - this.offX, 200 - this.offY - Game.tick / 8 % this.frameCount * this.frameHeight, 20);
                break;
        }
    }
    
    private void loadImage (final String resPath, final int nframes, final int sx, final int sy, final boolean flip)
    {
        this.image = Game.loadImage(resPath);
        
        if (flip)
        {
            // Transform 2 is javax.microedition.lcdui.game.Sprite.TRANS_MIRROR, a left-right
            // mirror; when flippable is false, flippedImage stays null, so a flip=true draw needs
            // a sprite built as flippable.
            this.flippedImage = Image.createImage(this.image, 0, 0, this.image.getWidth(), this.image.getHeight(), 2);
        }
        
        this.offX = (byte) sx;
        this.offY = (byte) sy;
        this.frameCount = (byte) nframes;
    }
}
