/*
 * Lays out Swing components in a grid of rows and columns whose sizes come from per-cell
 * constraints, and can paint grid lines around each cell. Components are added with
 * DynamicTablePaneConstraints, and the inner layout keeps them in two parallel lists. calculate
 * merges each cell's min, preferred, max and weight values into one size record per row and per
 * column. calculateGridSize then splits the available space, and layoutContainer places each
 * component in its cell. The top-left corner of every cell is cached in a point matrix that
 * paintComponent reads, so cells are drawn only after a layout pass.
 */
package se.jaldenex.dynamic;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class DynamicTablePane extends JPanel {
   private static final long serialVersionUID = 1384246153379283384L;

   /**
    * Alignment codes for the whole grid and for each cell; TOP and BOTTOM reuse the LEFT and RIGHT
    * values, so one set of comparisons serves both axes.
    */
   public static final int CENTER = 0;
   public static final int LEFT   = 1;
   public static final int RIGHT  = 2;
   public static final int TOP    = LEFT;
   public static final int BOTTOM = RIGHT;

   /**
    * Returned by minimumLayoutSize once the layout's lists have been released.
    */
   private static final Dimension MIN_SIZE = new Dimension( 0, 0 );
   private static final Dimension MAX_SIZE = new Dimension( Integer.MAX_VALUE, Integer.MAX_VALUE );

   /**
    * Shared placeholder that add puts in and at once removes again when the component is null, so
    * only its constraints stay registered with the layout.
    */
   private static final JPanel EMPTY_COMPONENT = new JPanel( );

   private final Color background;
   private final Color       gridColor;
   /**
    * Same colour as gridColor with one third of its alpha, used to fill insets; it is null
    * whenever gridColor is null.
    */
   private final Color lightGridColor;

   /**
    * Position of the whole grid when it is smaller than the inner area; align is checked for
    * CENTER and RIGHT and valign for CENTER and BOTTOM, and any other value keeps the grid at the
    * left or top.
    */
   private final int align;
   private final int valign;

   private DynamicTablePaneLayout layout;

   public DynamicTablePane( Color background, Color gridColor ) {
      this( background, gridColor, CENTER, CENTER );
   }

   public DynamicTablePane( Color background, Color gridColor, int align, int valign ) {
      super( );
      this.align  = align;
      this.valign = valign;

      this.background = background;
      this.gridColor  = gridColor;
      if ( this.gridColor == null ) {
         lightGridColor = null;
      } else {
         // Example: a grid colour with alpha 255 gives a light colour with alpha 85, since the
         // integer division rounds down.
         lightGridColor = new Color(
                 this.gridColor.getRed( ),
                 this.gridColor.getGreen( ),
                 this.gridColor.getBlue( ),
                 this.gridColor.getAlpha( ) / 3
         );
      }

      // The pane paints its own background only when there is a background colour or a grid to
      // show; otherwise what lies behind it stays visible.
      setOpaque( this.background != null || this.gridColor != null );
      if ( this.background != null ) {
         setBackground( this.background );
      }

      layout = new DynamicTablePaneLayout( this );
      setLayout( layout );
   }

   /**
    * Meant as a final step: the layout field is null afterwards and nothing in this class creates
    * a new one.
    */
   public void free( ) {
      removeAll( );
      layout.free( );
      layout = null;
   }

   /**
    * Swing passes the pair on to the layout's addLayoutComponent. For a null component the
    * placeholder is added and removed again, and removeLayoutComponent skips the placeholder. The
    * constraints therefore stay stored with a null component: they still size their rows and
    * columns and get grid lines, but nothing is placed in that cell.
    */
   public void add( JComponent component, DynamicTablePaneConstraints constraints ) {
      if ( component != null ) {
         super.add( component, constraints );
      } else {
         super.add( EMPTY_COMPONENT, constraints );
         super.remove( EMPTY_COMPONENT );
      }
   }

   @Override
   public void paintComponent( Graphics g ) {
      super.paintComponent( g );

      if ( this.gridColor != null ) {
         // draw background grid
         Insets insets = getInsets( );
         int    w      = getWidth( );
         int    h      = getHeight( );

         // The pane's own insets are filled with the light colour, and then a one-pixel line in
         // gridColor is drawn along all four outer edges.
         if ( insets != null ) {
            g.setColor( lightGridColor );
            // The top and bottom bands run only between the left and right insets, while the side
            // bands span the full height, so no corner is filled twice with the translucent
            // colour.
            if ( insets.top > 0 ) g.fillRect( insets.left, 0, w - insets.left - insets.right, insets.top );
            if ( insets.left > 0 ) g.fillRect( 0, 0, insets.left, h );
            if ( insets.bottom > 0 )
               g.fillRect( insets.left, h - insets.bottom, w - insets.left - insets.right, insets.bottom );
            if ( insets.right > 0 ) g.fillRect( w - insets.right, 0, insets.right, h );

            g.setColor( gridColor );
            g.fillRect( 0, 0, w, 1 );
            g.fillRect( 0, 0, 1, h );
            g.fillRect( 0, h - 1, w, 1 );
            g.fillRect( w - 1, 0, 1, h );
         }

         // These stay null until layoutContainer has run with a positive inner size, so no cell is
         // drawn before the first layout.
         Point[][] pointMatrix = layout.getPointMatrix( );
         int[] colWidths = layout.getColWidths( );
         int[] rowHeights = layout.getRowHeights( );

         if ( pointMatrix != null && colWidths != null && rowHeights != null ) {
            // Every stored constraint is drawn, including those of null placeholder components.
            for ( DynamicTablePaneConstraints con : layout.getConstraints( ) ) {
               if ( con != null ) {
                  int row     = con.getRow( );
                  int col     = con.getColumn( );
                  int rowSpan = con.getRowSpan( );
                  int colSpan = con.getColumnSpan( );

                  int x = pointMatrix[ row ][ col ].x;
                  int y = pointMatrix[ row ][ col ].y;

                  int dx = 0;
                  int dy = 0;

                  // A cell's extent is the sum of the spanned column widths and row heights; for
                  // example, a cell spanning two columns of 40 and 60 is 100 wide.
                  for ( int i = 0; i < colSpan; i++ ) dx += colWidths[ col + i ];
                  for ( int i = 0; i < rowSpan; i++ ) dy += rowHeights[ row + i ];

                  insets = con.getInsets( );
                  // When a cell has any inset, each side is raised to at least one pixel before
                  // filling, which mirrors the one-pixel minimum that layoutContainer applies, so
                  // the light band lies under the gap around the component.
                  if ( insets.top > 0 || insets.left > 0 || insets.bottom > 0 || insets.right > 0 ) {
                     insets.top    = Math.max( insets.top, 1 );
                     insets.left   = Math.max( insets.left, 1 );
                     insets.bottom = Math.max( insets.bottom, 1 );
                     insets.right  = Math.max( insets.right, 1 );

                     g.setColor( lightGridColor );
                     if ( insets.top > 0 )
                        g.fillRect( x + insets.left, y, dx - insets.left - insets.right, insets.top );
                     if ( insets.left > 0 ) g.fillRect( x, y, insets.left, dy );
                     if ( insets.bottom > 0 )
                        g.fillRect( x + insets.left, y + dy - insets.bottom, dx - insets.left - insets.right, insets.bottom );
                     if ( insets.right > 0 ) g.fillRect( x + dx - insets.right, y, insets.right, dy );
                  }

                  g.setColor( gridColor );
                  // drawRect covers one pixel more than the given width and height, hence the
                  // minus one, which keeps the outline inside the cell's own area.
                  g.drawRect( x, y, dx - 1, dy - 1 );
               }
            }
         }
      }
   }

   /**
    * A LayoutManager2 that stores components and constraints in two lists at the same index, with
    * a null entry marking a placeholder. The flag invalid marks the row and column records as
    * stale. The flag invalidSizes marks the pixel sizes and point matrix as stale, and it is set
    * only when calculate rebuilds the records.
    */
   protected class DynamicTablePaneLayout implements LayoutManager2 {
      private DynamicTablePane parent;

      private ArrayList< Component >                  components;
      private ArrayList< DynamicTablePaneConstraints > constraints;
      private ArrayList< DynamicTablePaneSize >       rows;
      private ArrayList< DynamicTablePaneSize >       cols;

      private boolean invalid;
      private boolean invalidSizes;

      private int[] rowHeights;
      private int[] colWidths;

      private Point[][] pointMatrix;

      public DynamicTablePaneLayout( DynamicTablePane parent ) {
         this.parent = parent;
         components = new ArrayList< Component >( );
         constraints = new ArrayList< DynamicTablePaneConstraints >( );
         rows = new ArrayList< DynamicTablePaneSize >( );
         cols = new ArrayList< DynamicTablePaneSize >( );
         invalid = true;
         invalidSizes = true;
         rowHeights = null;
         colWidths = null;
         pointMatrix = null;
      }

      /**
       * Releases the lists through DynamicUtilities and nulls them; the sizing and layout methods
       * check rows and cols for null and then return default sizes or do nothing.
       */
      public void free( ) {
         parent = null;

         DynamicUtilities.free( components );
         components = null;

         DynamicUtilities.free( constraints );
         constraints = null;

         DynamicUtilities.free( rows );
         rows = null;

         DynamicUtilities.free( cols );
         cols = null;

         rowHeights = null;
         colWidths = null;

         clearPointMatrix( );
      }

      /**
       * Nulls each Point before dropping the matrix; this runs whenever the matrix is rebuilt or
       * the inner area is empty.
       */
      private void clearPointMatrix( ) {
         if ( pointMatrix != null ) {
            for ( int row = 0; row < pointMatrix.length; row++ ) {
               for ( int col = 0; col < pointMatrix[ row ].length; col++ ) {
                  pointMatrix[ row ][ col ] = null;
               }
            }
         }
         pointMatrix = null;
      }

      /**
       * Merges one component's constraints into the row and column records it spans, growing the
       * lists with default records as needed. Element j of each per-span array applies to the j-th
       * spanned line, so every array must have at least as many entries as the span.
       */
      private void addConstraints( Component component,
                                   DynamicTablePaneConstraints con,
                                   ArrayList< DynamicTablePaneSize > rows,
                                   ArrayList< DynamicTablePaneSize > cols ) {

         // A value of -1 means no component size counts, because the component is null or its
         // constraints ignore that axis.
         int compPrefSizeW = -1;
         int compPrefSizeH = -1;

         if ( component != null ) {
            Dimension dim = component.getPreferredSize( );

            if ( !con.getIgnoreComponentWidth( ) ) compPrefSizeW = dim.width;
            if ( !con.getIgnoreComponentHeight( ) ) compPrefSizeH = dim.height;
         }

         // rows
         Insets i       = con.getInsets( );
         int row     = con.getRow( );
         int rowSpan = con.getRowSpan( );

         int[] minHeights = con.getMinHeights( );
         int[] prefHeights = con.getPrefHeights( );
         int[] maxHeights = con.getMaxHeights( );
         int[] weights = con.getVerticalWeights( );

         // The component's own need feeds a row only when it spans a single row: preferred height
         // plus top and bottom insets plus vertical padding. For example, a height of 20 with
         // insets of 2 and 2 and padding of 4 gives 28. A component spanning several rows
         // contributes 0.
         int compPrefSizeHInternal = 0;
         if ( compPrefSizeH >= 0 && rowSpan == 1 ) {
            compPrefSizeHInternal =
                    compPrefSizeH
                    + i.top + i.bottom
                    + con.getVerticalPadding( );
         }

         for ( int j = 0; j < rowSpan; j++ ) {
            while ( row + j >= rows.size( ) ) rows.add( new DynamicTablePaneSize( ) );

            rows.get( row + j ).add(
                    j, minHeights, prefHeights, maxHeights, weights,
                    compPrefSizeHInternal
            );
         }

         // columns
         int col     = con.getColumn( );
         int colSpan = con.getColumnSpan( );

         // The same locals are reused for the horizontal arrays.
         minHeights = con.getMinWidths( );
         prefHeights = con.getPrefWidths( );
         maxHeights = con.getMaxWidths( );
         weights = con.getHorizontalWeights( );

         compPrefSizeHInternal = 0;
         if ( compPrefSizeW >= 0 && colSpan == 1 ) {
            compPrefSizeHInternal =
                    compPrefSizeW
                    + i.left + i.right
                    + con.getHorizontalPadding( );
         }

         for ( int j = 0; j < colSpan; j++ ) {
            while ( col + j >= cols.size( ) ) cols.add( new DynamicTablePaneSize( ) );

            cols.get( col + j ).add(
                    j, minHeights, prefHeights, maxHeights, weights,
                    compPrefSizeHInternal
            );
         }
      }

      /**
       * Rebuilds the row and column records from all stored constraints, but only while invalid is
       * set. After merging, a line with no explicit preferred size takes the largest component
       * need. An unweighted line is fixed at its preferred size, while a weighted line has its
       * preferred and maximum sizes raised to at least its minimum. A row that no constraint
       * touches, lying below a used row, ends up fixed at 0.
       */
      protected void calculate( ) {
         if ( invalid ) {
            if ( rows != null ) {
               if ( cols != null ) {
                  rows.clear( );
                  cols.clear( );

                  Iterator< DynamicTablePaneConstraints > conIter = constraints.iterator( );
                  // The components and constraints lists share indices, so one iterator walks the
                  // constraints in step with the components.
                  for ( Component component : components ) {
                     addConstraints( component, conIter.next( ), rows, cols );
                  }

                  for ( DynamicTablePaneSize size : rows ) {
                     if ( size.prefSize == -1 ) size.prefSize = size.compPrefSize;
                     if ( size.weight == 0 ) {
                        size.minSize = size.prefSize;
                        size.maxSize = size.prefSize;
                     } else {
                        if ( size.minSize > size.prefSize ) size.prefSize = size.minSize;
                        if ( size.maxSize < size.minSize ) size.maxSize = size.minSize;
                     }
                  }

                  for ( DynamicTablePaneSize size : cols ) {
                     if ( size.prefSize == -1 ) size.prefSize = size.compPrefSize;
                     if ( size.weight == 0 ) {
                        size.minSize = size.prefSize;
                        size.maxSize = size.prefSize;
                     } else {
                        if ( size.prefSize < size.minSize ) size.prefSize = size.minSize;
                        if ( size.maxSize < size.minSize ) size.maxSize = size.minSize;
                     }
                  }

                  // Clearing invalid and setting invalidSizes makes the next calculateSizes redo
                  // the pixel split.
                  invalid = false;
                  invalidSizes = true;
               }
            }
         }
      }

      @Override
      public void addLayoutComponent( String name, Component comp ) {
         // Forwards the name as the constraints object.
         addLayoutComponent( comp, name );
      }

      /**
       * The placeholder is stored as null here, so layoutContainer skips it while calculate and
       * painting still use its constraints.
       */
      public void addLayoutComponent( Component component, Object _constraints ) {
         invalid = true;
         Component comp;
         if ( component != EMPTY_COMPONENT ) {
            comp = component;
         } else {
            comp = null;
         }
         components.add( comp );
         constraints.add( ( DynamicTablePaneConstraints ) _constraints );
      }

      @Override
      public void removeLayoutComponent( Component component ) {
         invalid = true;
         // The placeholder is never removed from the lists; for a real component, the first
         // matching entry and its constraints are removed together.
         if ( component != EMPTY_COMPONENT ) {
            int index = components.indexOf( component );
            if ( index >= 0 ) {
               components.remove( index );
               constraints.remove( index );
            }
         }
      }

      public Dimension maximumLayoutSize( Container target ) {
         return MAX_SIZE;
      }

      /**
       * Weighted lines grow together: the largest ratio of preferred size to weight sets one
       * common factor, and each weighted line becomes weight times that factor, clamped to its min
       * and max. For example, weights 1 and 2 with preferred sizes 30 and 40 give ratios 30 and
       * 20, so the factor is 30 and the heights are 30 and 60. A fixed row of 25 then makes a
       * total of 115, and the pane insets are added last.
       */
      @Override
      public Dimension preferredLayoutSize( Container parent ) {
         if ( rows != null ) {
            if ( cols != null ) {
               calculate( );

               double ratioP = 0;
               for ( DynamicTablePaneSize size : rows ) {
                  if ( size.weight != 0 ) {
                     ratioP = Math.max( ratioP, ( double ) size.prefSize / size.weight );
                  }
               }

               int heightP = 0;
               for ( DynamicTablePaneSize size : rows ) {
                  if ( size.weight == 0 ) {
                     heightP += size.prefSize;
                  } else {
                     int h = ( int ) Math.round( size.weight * ratioP );
                     if ( h > size.maxSize ) h = size.maxSize;
                     if ( h < size.minSize ) h = size.minSize;
                     heightP += h;
                  }
               }

               ratioP = 0;
               for ( DynamicTablePaneSize size : cols ) {
                  if ( size.weight != 0 ) {
                     ratioP = Math.max( ratioP, ( double ) size.prefSize / size.weight );
                  }
               }

               int widthP = 0;
               for ( DynamicTablePaneSize size : cols ) {
                  if ( size.weight == 0 ) {
                     widthP += size.prefSize;
                  } else {
                     int w = ( int ) Math.round( size.weight * ratioP );
                     if ( w > size.maxSize ) w = size.maxSize;
                     if ( w < size.minSize ) w = size.minSize;
                     widthP += w;
                  }
               }

               Insets insets = parent.getInsets( );
               return new Dimension(
                       widthP + insets.left + insets.right,
                       heightP + insets.top + insets.bottom
               );
            }
         }
         return new Dimension( 0, 0 );
      }

      /**
       * Sums the minimum of every row and column plus the pane insets; unweighted lines count at
       * their preferred size, because calculate set their minimum to it.
       */
      @Override
      public Dimension minimumLayoutSize( Container parent ) {
         if ( rows != null ) {
            if ( cols != null ) {
               calculate( );

               int heightM = 0;
               for ( DynamicTablePaneSize size : rows ) heightM += size.minSize;

               int widthM = 0;
               for ( DynamicTablePaneSize size : cols ) widthM += size.minSize;

               Insets insets = parent.getInsets( );
               return new Dimension(
                       widthM + insets.left + insets.right,
                       heightM + insets.top + insets.bottom
               );
            }
         }
         return MIN_SIZE;
      }

      public float getLayoutAlignmentX( Container target ) {
         return 0.5f;
      }

      public float getLayoutAlignmentY( Container target ) {
         return 0.5f;
      }

      /**
       * Only marks the records stale; calculate rebuilds them and in doing so also marks the pixel
       * sizes stale.
       */
      public void invalidateLayout( Container target ) {
         invalid = true;
      }

      /**
       * Splits actSize among the lines, writes each pixel size into sizes and returns the total
       * used. Unweighted lines take their preferred size first, and the rest is shared by weight.
       * Any line pushed past its max or below its min is fixed at that bound, and the remainder is
       * shared again among the others. Settled entries of lines are set to null, so callers pass a
       * copy; facts is the number of lines.
       */
      private int calculateGridSize( DynamicTablePaneSize[] lines,
                                     int[] sizes,
                                     int actSize, int facts ) {

         int bestSize = actSize;
         int bestOver = 0;
         int restSize = actSize;
         int factC    = facts;
         int totWght  = 0;
         for ( int i = 0; i < lines.length; i++ ) {
            totWght += lines[ i ].weight;
            if ( lines[ i ].weight == 0 ) {
               sizes[ i ] = lines[ i ].prefSize;
               restSize -= sizes[ i ];
               lines[ i ] = null;
               factC--;
               bestOver += sizes[ i ];
            }
         }
         // distribute the rest by weight until no line hits its min or max
         boolean done = true;
         // Example: 300 pixels with one fixed line of 50 and weights 1 and 2 leaves 250, so the
         // first weighted line gets 1*250/3 = 83 and the last takes the remaining 167. If the
         // first line has a max of 60, it is fixed at 60 and the second gets 190 in the next pass.
         while ( done && factC != 0 ) {
            int rest = restSize;
            int count = factC;
            int wght = totWght;
            for ( int i = 0; i < lines.length; i++ ) {
               if ( lines[ i ] != null ) {
                  // The last open line takes whatever is left, so integer division leaves no
                  // pixels unassigned.
                  if ( count == 1 ) {
                     sizes[ i ] = rest;
                  } else {
                     sizes[ i ] = lines[ i ].weight * rest / wght;
                  }
                  rest -= sizes[ i ];
                  count--;
                  wght -= lines[ i ].weight;
               }
            }
            done = false;
            for ( int i = 0; i < lines.length; i++ ) {
               if ( lines[ i ] != null ) {
                  boolean smaller = false;
                  if ( sizes[ i ] > lines[ i ].maxSize ) {
                     smaller = true;
                     sizes[ i ] = lines[ i ].maxSize;
                  }
                  if ( sizes[ i ] < lines[ i ].minSize ) {
                     smaller = true;
                     sizes[ i ] = lines[ i ].minSize;
                  }
                  if ( smaller ) {
                     bestOver += sizes[ i ];
                     restSize -= sizes[ i ];
                     factC--;
                     totWght -= lines[ i ].weight;
                     lines[ i ] = null;
                     done = true;
                  }
               }
            }
         }
         // Lines still open after a pass with no clamping keep their shares, which are added to
         // the total.
         if ( factC != 0 ) {
            for ( int i = 0; i < lines.length; i++ ) {
               if ( lines[ i ] != null ) {
                  bestOver += sizes[ i ];
                  restSize -= sizes[ i ];
                  factC--;
                  totWght -= lines[ i ].weight;
                  lines[ i ] = null;
               }
            }
         }
         // When fixed sizes and minimums need more than is available, every nonzero size is first
         // cut by an equal share of the excess. Single pixels are then taken one line at a time
         // until the total fits. For example, with 100 available and sizes of 80 and 51, the
         // excess of 31 gives a share of 15, leaving 65 and 36, and one more pixel off the first
         // gives 64.
         if ( bestOver > bestSize ) {
            int over = ( bestOver - bestSize ) / facts;
            while ( over != 0 ) {
               for ( int i = 0; i < sizes.length; i++ ) {
                  if ( sizes[ i ] != 0 ) {
                     if ( sizes[ i ] > over ) {
                        bestOver -= over;
                        sizes[ i ] -= over;
                     } else {
                        bestOver -= sizes[ i ];
                        sizes[ i ] = 0;
                     }
                  }
               }
               over = ( bestOver - bestSize ) / facts;
            }
            while ( bestOver > bestSize ) {
               for ( int i = 0; i < sizes.length; i++ ) {
                  if ( sizes[ i ] > 0 ) {
                     bestOver--;
                     sizes[ i ]--;
                     if ( bestOver == bestSize ) break;
                  }
               }
            }
         }
         return bestOver;
      }

      /**
       * Turns the row and column records into pixel sizes for the container's inner area and
       * builds the matrix of cell corners. It runs only when invalidSizes is set. If the inner
       * width or height is not positive, the matrix is dropped and nothing is placed or drawn.
       */
      private void calculateSizes( Container target ) {
         if ( invalidSizes ) {
            Dimension targetSize = target.getSize( );
            Insets    insets     = target.getInsets( );
            int w = targetSize.width - insets.left - insets.right;
            int h = targetSize.height - insets.top - insets.bottom;
            if ( w > 0 && h > 0 ) {
               // calculateGridSize nulls entries of the array it receives, so it works on a fresh
               // copy of the records.
               DynamicTablePaneSize[] lines = new DynamicTablePaneSize[ rows.size( ) ];
               int i = 0;
               for ( DynamicTablePaneSize size : rows ) lines[ i++ ] = size;
               rowHeights = new int[ lines.length ];
               int gridH = calculateGridSize( lines, rowHeights, h, lines.length );

               lines = new DynamicTablePaneSize[ cols.size( ) ];
               i = 0;
               for ( DynamicTablePaneSize size : cols ) lines[ i++ ] = size;
               colWidths = new int[ lines.length ];
               int gridW = calculateGridSize( lines, colWidths, w, lines.length );

               // The grid is offset inside the inner area by its alignment; for example, a grid
               // 300 wide centred in 400 starts 50 pixels past the left inset. An oversized grid
               // has already been shrunk to fit, so the offset is not negative.
               Point point = new Point( insets.left, insets.top );
               if ( parent.align == CENTER ) point.x += ( w - gridW ) / 2;
               else if ( parent.align == RIGHT ) point.x += w - gridW;
               if ( parent.valign == CENTER ) point.y += ( h - gridH ) / 2;
               else if ( parent.valign == BOTTOM ) point.y += h - gridH;

               clearPointMatrix( );
               // pointMatrix[row][col] holds the top-left corner of that cell: each row starts at
               // the grid's x, and each column adds the widths of the columns before it.
               pointMatrix = new Point[ rowHeights.length ][ colWidths.length ];
               int y = point.y;
               for ( int x1 = 0; x1 < rowHeights.length; x1++ ) {
                  int x = point.x;
                  for ( int x2 = 0; x2 < colWidths.length; x2++ ) {
                     pointMatrix[ x1 ][ x2 ] = new Point( x, y );
                     x += colWidths[ x2 ];
                  }
                  y += rowHeights[ x1 ];
               }
            } else
               clearPointMatrix( );
            invalidSizes = false;
         }
      }

      /**
       * Places every non-null component inside its cell, after bringing the records and pixel
       * sizes up to date.
       */
      @Override
      public void layoutContainer( Container target ) {
         if ( rows != null ) {
            if ( cols != null ) {
               calculate( );
               calculateSizes( target );

               if ( pointMatrix != null ) {
                  Iterator< DynamicTablePaneConstraints > conIter = constraints.iterator( );
                  for ( Component component : components ) {
                     DynamicTablePaneConstraints con = conIter.next( );
                     if ( component != null ) {
                        int row     = con.getRow( );
                        int col     = con.getColumn( );
                        int rowSpan = con.getRowSpan( );
                        int colSpan = con.getColumnSpan( );

                        Rectangle rect = new Rectangle(
                                pointMatrix[ row ][ col ].x, pointMatrix[ row ][ col ].y, 0, 0
                        );
                        for ( int i = 0; i < rowSpan; i++ ) rect.height += rowHeights[ row + i ];
                        for ( int i = 0; i < colSpan; i++ ) rect.width += colWidths[ col + i ];
                        // With a grid, every side is at least one pixel wide, so components never
                        // cover the grid lines.
                        Insets insets = con.getInsets( );
                        if ( parent.gridColor != null ) {
                           insets.top = Math.max( insets.top, 1 );
                           insets.left = Math.max( insets.left, 1 );
                           insets.bottom = Math.max( insets.bottom, 1 );
                           insets.right = Math.max( insets.right, 1 );
                        }
                        rect.x += insets.left;
                        rect.y += insets.top;
                        rect.width = rect.width - insets.left - insets.right;
                        rect.height = rect.height - insets.top - insets.bottom;
                        Dimension dim = null;
                        int x = rect.x;
                        int w = rect.width;
                        int hA = con.getHorizontalAlignment( );
                        // alignment 3 fills the cell
                        if ( hA != 3 ) {
                           // Unless filling, the width is the preferred width plus padding, capped
                           // at the cell width and placed by the cell's alignment, with LEFT
                           // keeping the cell's left edge. For example, a 100-wide cell and a
                           // preferred width of 60 plus padding of 4, centred, gives an offset of
                           // 18.
                           if ( dim == null ) dim = component.getPreferredSize( );
                           w = dim.width + con.getHorizontalPadding( );
                           if ( w > rect.width ) w = rect.width;
                           if ( hA == CENTER ) x += ( rect.width - w ) / 2;
                           else if ( hA == RIGHT ) x += rect.width - w;
                        }
                        int y = rect.y;
                        int h = rect.height;
                        int vA = con.getVerticalAlignment( );
                        // The same rule applies vertically, where TOP and BOTTOM share the LEFT
                        // and RIGHT codes.
                        if ( vA != 3 ) {
                           if ( dim == null ) dim = component.getPreferredSize( );
                           h = dim.height + con.getVerticalPadding( );
                           if ( h > rect.height ) h = rect.height;
                           if ( vA == CENTER )
                              y += ( rect.height - h ) / 2;
                           else if ( vA == BOTTOM )
                              y += rect.height - h;
                        }
                        // Insets larger than a small cell can make the inner width or height
                        // negative, so both are floored at 0.
                        if ( w < 0 ) w = 0;
                        if ( h < 0 ) h = 0;
                        component.setBounds( x, y, w, h );
                     }
                  }
               }
               // The grid lines depend on the point matrix just computed, so the pane is
               // repainted.
               if ( parent.gridColor != null ) {
                  parent.repaint( );
               }
            }
         }
      }

      /**
       * These getters return the internal arrays and lists themselves, which paintComponent reads
       * directly; their contents change on each layout pass.
       */
      public int[] getRowHeights( ) {
         return rowHeights;
      }

      public int[] getColWidths( ) {
         return colWidths;
      }

      public Point[][] getPointMatrix( ) {
         return pointMatrix;
      }

      public ArrayList< DynamicTablePaneConstraints > getConstraints( ) {
         return constraints;
      }

      public ArrayList< Component > getComponents( ) {
         return components;
      }
   }

   /**
    * Combined size record for one row or column. The defaults are no minimum, an unset preferred
    * size of -1, no maximum, no weight and no component need.
    */
   protected class DynamicTablePaneSize {
      public int minSize     = 0;
      public int prefSize     = -1;
      public int maxSize     = Integer.MAX_VALUE;
      public int weight         = 0;
      public int compPrefSize = 0;

      public DynamicTablePaneSize( ) {
         super( );
      }

      /**
       * Merges one constraint's values at index i: the largest minimum, preferred size, weight and
       * component need win, and the smallest maximum wins. For example, two cells in one row with
       * preferred sizes 20 and 35 give 35, while maximums of 100 and 80 give 80.
       */
      public void add( int i, int minH[], int prefH[], int maxH[], int weight[], int compPrefSize ) {
         minSize = Math.max( minSize, minH[ i ] );
         prefSize = Math.max( prefSize, prefH[ i ] );
         maxSize = Math.min( maxSize, maxH[ i ] );
         this.weight = Math.max( this.weight, weight[ i ] );
         this.compPrefSize = Math.max( this.compPrefSize, compPrefSize );
      }

      public String toString( ) {
         String str = "{ ";

         str += "minSize: " + minSize;
         str += ", prefSize: " + prefSize;
         str += ", maxSize: " + maxSize;
         str += ", weight: " + weight;
         str += ", compPrefSize: " + compPrefSize;

         str += " }";

         return str;
      }
   }
}
