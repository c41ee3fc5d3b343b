package se.jaldenex.window.dnd;

import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JPanel;
import javax.swing.Timer;

public class GhostGlassPane
	extends JPanel
	implements ActionListener
{
    private static final long									serialVersionUID	= -1635731329794972018L;
	private GhostGlassPaneView									view;
	private ArrayList<GhostGlassPaneLimit>						limits;
	private Image												image, oldImage;
	private Point												offset, oldOffset;
	private Point												startLocation;
	private Point												location,	oldLocation;
	private Rectangle											region;
	private boolean												successful;
	private int													counter;
	private final Timer											timer;
	private boolean												isVisible;

	/**
	 * Glass pane with a view that is draged over the components
	 *
	 */
	public GhostGlassPane()
	{
		super();
		setOpaque(false);
		this.region =new Rectangle(0,0,0,0);
		clear(true);
		this.timer =new Timer(25, this);
		this.limits =new ArrayList<GhostGlassPaneLimit>();
		this.isVisible =true;
	}

	/**
	 * Add objects that the ghost should be limited to when draged
	 * @param limit the limit
	 */
	public void addDragLimit(final GhostGlassPaneLimit limit)
	{
		this.limits.add(limit);
	}

	public void clearDragLimits()
	{
		this.limits.clear();
	}
	
	private void clear(boolean clearView)
	{
		setVisible(false);
		if (clearView ==true)
		{
			this.view =null;
		}
		this.image =null;
		this.oldImage =null;
		this.offset =null;
		this.oldOffset =null;
		this.location =null;
		this.oldLocation =null;
	}

	/**
	 * Set the view that provides image and functionallity to the ghost pane
	 * @param view The view
	 */
	public void setView(final GhostGlassPaneView view)
	{
		this.view =view;
	}

	/**
	 * Start a drag operation
	 * @param location_ The initial location
	 */
	public void start(Point location_)
	{
		if (this.isVisible() ==false)
		{
			this.setVisible(true);
		}
		this.oldImage =null;
		this.oldOffset =null;
		this.oldLocation =null;
		this.image =this.view.getImage();
		this.offset =this.view.getOffset();
		this.location =location_;
		this.isVisible =true;
		this.startLocation =this.location;
		Cursor ghostCursor =this.view.getCursor();
		if (ghostCursor !=null)
		{
			this.setCursor(ghostCursor);
		}
		this.repaintRegion();
	}
	
	private void updateLocation(Point location_)
	{
		if ((this.location ==null) || (location_ ==null) || (this.location.equals(location_) ==false))
		{
			this.oldImage =this.image;
			this.oldOffset =this.offset;
			this.oldLocation =this.location;
			this.image =this.view.getImage();
			this.offset =this.view.getOffset();
			this.location =location_;
			this.repaintRegion();
		}
	}

	/**
	 * Turn the drawing of the image on or off
	 * @param show True to draw the image, otherwise false.
	 */
	public void setVisibleImage(boolean show)
	{
		if (this.isVisible !=show)
		{
			this.isVisible =show;
			if ((this.image !=null) && (this.location !=null))
			{
				this.repaintRegion();
			}
		}
	}

	/**
	 * Update the location of the drag operation. Only use this function when a drag operation is ongoing, i.e. start has been called
	 * but not stop.
	 * @param location_ The location of the current mouse cursor
	 */
	public void update(Point location_)
	{
		if (this.isVisible() ==true)
		{
			Cursor ghostCursor =this.view.getCursor();
			if (ghostCursor !=null)
			{
				this.setCursor(ghostCursor);
			}
			this.updateLocation(location_);
		}
	}
	
	/**
	 * Stop the drag operation
	 * @param successful If the mouse when droped was located at a place that is ok. Used to determine animation when stopping (dummy mouse path).
	 */
	public void stop(boolean successful)
	{
		if (this.isVisible() ==true)
		{
			this.successful =successful;
			if (this.view.getCursor() !=null)
			{
				this.setCursor(Cursor.getDefaultCursor());
			}
			this.counter =0;
			this.timer.start();
		}
	}
	
	private boolean adjustToLimits(Point location_, Rectangle currentRegion)
	{
		GhostGlassPaneLimit[] dragLimits =this.view.getDragLimits();
		if ((dragLimits ==null) || (dragLimits.length ==0))
		{
			if ((this.limits ==null) ||
				(this.limits.size() ==0))
			{
				return true;
			}
			for (GhostGlassPaneLimit limit : limits)
			{
				if (limit.adjust(this, location_, currentRegion) ==true)
				{
					return true;
				}
			}
			
			return false;
		}
		else
		{
			for (int i=0; i<dragLimits.length; i++)
			{
				if (dragLimits[i].adjust(this, location_, currentRegion) ==true)
				{
					return true;
				}
			}
			
			return false;
		}
	}
	
	private boolean getRegion(Rectangle region, Image img, Point off, Point loc)
	{
		region.x =loc.x -off.x;
		region.y =loc.y -off.y;
		region.width =img.getWidth(null);
		region.height =img.getHeight(null);
		return this.adjustToLimits(loc, region);
	}
	
	private void repaintRegion()
	{
		boolean visible =this.getRegion(this.region, this.image, this.offset, this.location);
		if (this.oldImage !=null)
		{
			if (visible ==true)
			{
				Rectangle oldRegion =new Rectangle(0,0,0,0);
				if (this.getRegion(oldRegion, this.oldImage, this.oldOffset, this.oldLocation) ==true)
				{
					this.region =this.region.union(oldRegion);
				}
			}
			else
			{
				visible =this.getRegion(this.region, this.oldImage, this.oldOffset, this.oldLocation);
			}
		}
		
		if (visible ==true)
		{
			this.repaint(0, this.region.x, this.region.y, this.region.width, this.region.height);
		}
	}
	
	@Override
	protected void paintComponent(Graphics g)
	{
		if ((this.image !=null) &&
			(this.isVisible ==true))
		{
			this.region.x =this.location.x -this.offset.x;
			this.region.y =this.location.y -this.offset.y;
			this.region.width =this.image.getWidth(null);
			this.region.height =this.image.getHeight(null);
			if (this.adjustToLimits(this.location, this.region) ==true)
			{
				g.setClip(this.region.x, this.region.y, this.region.width, this.region.height);
				g.drawImage(this.image, this.region.x, this.region.y, null);
			}
		}
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{//TODO: Animate to fly to destination view
		boolean done =false;
		if ((this.successful ==false) &&
			(this.location.equals(this.startLocation) ==false))
		{//TODO: get view inside limits instead of just aborting?
			if (this.counter ==0)
			{
				this.region.x =this.location.x -this.offset.x;
				this.region.y =this.location.y -this.offset.y;
				this.region.width =this.image.getWidth(null);
				this.region.height =this.image.getHeight(null);
				if (this.adjustToLimits(this.location, this.region) ==false)
				{
					done =true;
				}
			}
		}
		else
		{
			done =true;
		}

		if (done ==true)
		{
			this.timer.stop();
			this.clear(false);
			this.setVisible(false);
		}
		else
		{
			Point returnLocation =this.getNewReturnPoint(10, this.counter, this.startLocation, this.location);
			this.updateLocation(returnLocation);
		}
		this.counter++;
	}
	
	private Point getNewReturnPoint(final int maxCounter, final int counter_, final Point startLocation_, final Point endLocation)
	{
		Point newLoc =new Point(0,0);
		newLoc.x =startLocation_.x +((maxCounter -counter_-1)*(endLocation.x -startLocation_.x))/maxCounter;
		newLoc.y =startLocation_.y +((maxCounter -counter_-1)*(endLocation.y -startLocation_.y))/maxCounter;
		return newLoc;
	}

	public void free()
	{
		try
		{
			this.view =null;
			this.image =null;
			this.oldImage =null;
			this.offset =null;
			this.oldOffset =null;
			this.startLocation =null;
			this.location =null;
			this.oldLocation =null;
			this.region =null;
			if (this.limits !=null)
			{
				this.limits.clear();
			}
		} catch (Throwable e) 
		{}
	}

	@Override
	protected void finalize() throws Throwable
	{
		this.free();
		super.finalize();
	}
}
