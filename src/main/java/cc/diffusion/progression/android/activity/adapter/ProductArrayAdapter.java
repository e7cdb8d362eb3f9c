/*
 * Renders a mixed product-picker list whose elements may be Products, ProductCategories, String
 * headings, or an Integer marking a more-results row. Products get a bold-italic label prefixed
 * with their code, an optional price, and a description. When the activity enables product images,
 * a Product row also gets a thumbnail decoded from the file named by the ProductImage fetched
 * through the DAO, or an icon placeholder when offline or when the image can't be found. String
 * and Integer rows are styled as grey heading rows, while all other rows get a left indent on the
 * label.
 */
package cc.diffusion.progression.android.activity.adapter;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.ProgressionActivity;
import cc.diffusion.progression.android.dao.ProgressionDao;
import cc.diffusion.progression.android.utils.PictureUtils;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.mobile.product.Product;
import cc.diffusion.progression.ws.mobile.product.ProductCategory;
import cc.diffusion.progression.ws.mobile.product.ProductImage;

import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import java.io.File;
import java.math.BigDecimal;
import java.util.List;

import org.apache.commons.validator.GenericValidator;
import org.apache.log4j.Logger;

public class ProductArrayAdapter extends ArrayAdapter {
    private ProgressionActivity activity;
    private ProgressionDao dao;
    /**
     * Created lazily on first use and then shared by every row that needs it.
     */
    private Drawable placeholder;
    private boolean showPrice;
    /**
     * Read once from the activity at construction, so a later change to that setting takes effect
     * only in a new adapter.
     */
    private boolean showImage;
    /**
     * The same list given to the superclass; getObjects returns this instance.
     */
    private List<Object> objects;

    /**
     * Thumbnail edge in dp, converted to pixels before decoding and used directly as the
     * placeholder size.
     */
    private static final int IMG_SIZE = 50;

    private static final Logger LOG = Logger.getLogger(ProductArrayAdapter.class);

    public ProductArrayAdapter(ProgressionActivity activity, int resource, int textViewResourceId, List<Object> objects, boolean showPrice) {
        super(activity, resource, textViewResourceId, objects);
        this.activity = activity;
        this.showPrice = showPrice;
        this.showImage = activity.isShowProductImage();
        this.objects = objects;
        dao = ProgressionDao.getInstance(activity);
    }

    public List<Object> getObjects() {
        return objects;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = activity.getLayoutInflater();
        view = inflater.inflate(R.layout.product_picker_item, null, true);
        TextView txtPrice = (TextView) view.findViewById(R.id.price);
        TextView txtLabel = (TextView) view.findViewById(R.id.label);
        TextView txtDescription = (TextView) view.findViewById(R.id.description);
        ImageView imageView = (ImageView) view.findViewById(R.id.productImageThumb);
        Object item;
        // getItem can throw if the list has shrunk since the item count was taken; the row is then
        // returned unfilled and the list size is logged.
        try {
            item = getItem(position);
        } catch (IndexOutOfBoundsException e) {
            LOG.warn("Objects size : " + objects.size(), e);
            return view;
        }
        if (item instanceof Product) {
            Product product = (Product) item;
            // Code "A12" with label "Bolt" gives "A12 - Bolt"; a blank code gives just the label.
            String text = GenericValidator.isBlankOrNull(product.getCode()) ? "" : product.getCode() + " - ";
            text += product.getLabel();
            txtLabel.setText(text);
            txtLabel.setTypeface(txtLabel.getTypeface(), Typeface.BOLD_ITALIC);
            txtPrice.setVisibility(showPrice ? View.VISIBLE : View.GONE);
            if (showPrice) {
                if (product.getActualPrice() != null) {
                    // The price is rounded half-up to five decimals before formatting, so 3.2
                    // becomes 3.20000; a null price leaves the view's inflated text.
                    txtPrice.setText(Utils.formatCurrency(String.valueOf(product.getActualPrice().setScale(5, BigDecimal.ROUND_HALF_UP))));
                }
            }
            txtDescription.setPadding(20, 0, 0, 0);
            txtDescription.findViewById(R.id.description).setVisibility(View.VISIBLE);
            txtDescription.setText(product.getDescription());

            if (showImage) {
                imageView.setVisibility(View.VISIBLE);
                // Images are loaded only when a network is available; otherwise the placeholder is
                // shown even if the file exists locally.
                if (ProgressionActivity.isNetworkAvailable(activity, false, 0, null)) {
                    showProductImage(product, imageView);
                } else {
                    showPlaceholder(imageView);
                }
            }

        } else if (item instanceof ProductCategory) {
            ProductCategory productCategory = (ProductCategory) item;
            txtLabel.setText(productCategory.getLabel());
        } else if (item instanceof String) {
            txtLabel.setText((String) item);
        } else if (item instanceof Integer) {
            // The Integer is kept as the row's tag, where whoever handles that row can read it
            // back.
            view.setTag(item);
            txtLabel.setText(activity.getString(R.string.moreResults));
        }
        // Headings and the more-results row get a grey background and 20dp text; every other row
        // has its label indented instead.
        if (item instanceof String || item instanceof Integer) {
            view.setBackground(new ColorDrawable(Color.parseColor("#E0E0E0")));
            txtLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        } else {
            TextView txtDetail = (TextView) view.findViewById(R.id.label);
            txtDetail.setPadding(20, 0, 0, 0);
        }
        return view;
    }

    private void showPlaceholder(ImageView imageView) {
        if (placeholder == null) {
            placeholder = new IconDrawable(activity, FontAwesomeIcons.fa_image).colorRes(R.color.defaultText).sizeDp(IMG_SIZE);
        }
        imageView.setImageDrawable(placeholder);
    }

    private void showProductImage(Product p, ImageView imageView) {
        // With no image reference nothing is set, and the ImageView keeps its inflated content.
        if (p.getProductImageRef() == null) {
            return;
        }
        ProductImage pi = (ProductImage) dao.get(p.getProductImageRef());
        if (p.getProductImageRef() != null && pi == null) {
            LOG.error("Error showing image for product : " + p.getCode() + " - " + p.getLabel());
            showPlaceholder(imageView);
            return;
        }
        // The stored filename is used as a local path, and a missing file falls back to the
        // placeholder.
        File file = new File(pi.getFilename());
        if (file.exists()) {
            int px = Utils.dipToPixels(activity, IMG_SIZE);
            // Decoded at the pixel size of IMG_SIZE dp in both dimensions.
            Bitmap bitmap = PictureUtils.decodeImageFileToBitmap(file, px, px);
            imageView.setImageBitmap(bitmap);
        } else {
            LOG.error("Error showing image for product : " + p.getCode() + " - " + p.getLabel());
            showPlaceholder(imageView);
        }
    }
}
