/*
 * Serves two purposes. Its static methods build an ampersand-joined query starting with users,
 * percent-encode text values and post the query with HttpClient to an Endpoint task. They decode
 * the returned bytes with PacketReader and report decode failures as ErrorCodeException. Instances
 * wrap an image named by a resource path or passed in. load() reads it, can recolour its upper
 * half using the lower half as a mask, and can halve its size; draw and drawFrame then paint it
 * through GraphicsContext, snapping rotation to quarter turns.
 */
package unnamed;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Image;

public class Sprite2 {
    /**
     * Tint factors, scaled by 255 in load(): 1.0 gives 255.
     */
    private float tintRed;
    private float tintGreen;
    private float tintBlue;
    /**
     * Set by setTint and cleared at the end of load(), so a tint is applied by one load only.
     */
    private boolean tinted = false;
    private String path;
    private Image image;
    /**
     * Image given to the constructor; load() hands it over to image and then clears this field.
     */
    private Image sourceImage;
    private int width;
    private int height;

    /**
     * Set by enableDownscale; load() then halves both dimensions.
     */
    private boolean downscale = false;

    public Sprite2() {
    }

    public static UserResponse register(final String name, final Platform platform, final String country, String oldPass) throws ErrorCodeException {
        // A null or empty old password is sent as the literal xxx.
        if (oldPass == null || oldPass.equals("")) oldPass = "xxx";

        // The query reads users&name=...&os=...&country=...&old_password=..., with each value
        // percent-encoded.
        final StringBuffer query = new StringBuffer();
        query.append("users").append('&');
        query.append("name=").append(encodeParam(name)).append('&');
        query.append("os=").append(encodeParam(String.valueOf(platform.getValue()))).append('&');
        query.append("country=").append(encodeParam(country)).append('&');
        query.append("old_password=").append(encodeParam(oldPass));

        // The body is null, so everything travels in the query.
        final byte[] packet = HttpClient.post(null, Endpoint.REGISTER.getTask(), query);

        try {
            UserResponse user = new UserResponse();
            new PacketReader().read(user, packet);
            return user;
        } catch (ConfigException e) {
            throw new ErrorCodeException();
        }
    }

    public static UserResponse fetchUser(final GetUserRequest request) throws ErrorCodeException {
        final byte[] packet;

        try {
            // The request is serialised into the body, and the query carries only users.
            packet = new MessageSerializer().serialize(request);
        } catch (ConfigException e) {
            throw new ErrorCodeException();
        }

        final StringBuffer query = new StringBuffer();
        query.append("users");

        final byte[] response = HttpClient.post(packet, Endpoint.FETCH_USER.getTask(), query);

        try {
            UserResponse user = new UserResponse();
            new PacketReader().read(user, response);
            return user;
        } catch (Exception e) {
            throw new ErrorCodeException();
        }
    }

    public static void updateUser(final UserChangeRequest update) throws ErrorCodeException {
        final byte[] packet;

        try {
            packet = new MessageSerializer().serialize(update);
        } catch (ConfigException e) {
            throw new ErrorCodeException();
        }

        final StringBuffer query = new StringBuffer();

        query.append("users");

        // The response is ignored.
        HttpClient.post(packet, Endpoint.UPDATE_USER.getTask(), query);
    }

    public static void saveRaces(final String pass, final byte[] races) throws ErrorCodeException {
        final StringBuffer query = new StringBuffer();

        query.append("users").append('&');
        query.append("password=").append(encodeParam(pass));

        // The race bytes go as the body, unchanged.
        HttpClient.post(races, Endpoint.SAVE_RACES.getTask(), query);
    }

    /**
     * Percent-encodes the UTF-8 bytes, falling back to the platform encoding, and keeps only
     * letters, digits and - _ . ~ as they are. "a b" becomes a%20b and é becomes %C3%A9. A null
     * value becomes the text null.
     */
    private static String encodeParam(final String value) {
        final String text = String.valueOf(value);
        byte[] bytes;
        try {
            bytes = text.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            bytes = text.getBytes();
        }

        final String hex = "0123456789ABCDEF";
        final StringBuffer out = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            // Masking makes the byte non-negative, so c >> 4 and c & 0xf index the hex digits.
            final int c = bytes[i] & 0xff;
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '-' || c == '_' || c == '.' || c == '~') {
                out.append((char) c);
            } else {
                out.append('%').append(hex.charAt(c >> 4)).append(hex.charAt(c & 0xf));
            }
        }
        return out.toString();
    }

    public static UserCommandsResponse login(final String pass) throws ErrorCodeException {
        final StringBuffer query = new StringBuffer();

        query.append("users").append('&');
        query.append("password=").append(encodeParam(pass));

        final byte[] response = HttpClient.post(null, Endpoint.LOGIN.getTask(), query);


        // An empty reply yields an empty response object instead of a decode attempt.
        if (response.length == 0) return new UserCommandsResponse();

        try {
            final UserCommandsResponse profile = new UserCommandsResponse();
            new PacketReader().read(profile, response);
            return profile;
        } catch (Exception e) {
            throw new ErrorCodeException();
        }
    }

    /**
     * A recorded race of another player at this level and distance (400 or 800); the race is null
     * when there is none.
     */
    public static BattleResponse fetchQuickBattle(final String pass, final int level, final int distance) throws ErrorCodeException {
        final StringBuffer query = new StringBuffer();

        query.append("users").append('&');
        query.append("password=").append(encodeParam(pass)).append('&');
        query.append("level=").append(level).append('&');
        query.append("distance=").append(distance);

        return readBattle(HttpClient.post(null, Endpoint.FETCH_BATTLE.getTask(), query));
    }

    /**
     * Leaves the player's finished race on the server as an opponent for others.
     */
    public static void submitQuickBattle(final String pass, final int level, final int distance, final int timeMs, final byte[] race) throws ErrorCodeException {
        final StringBuffer query = new StringBuffer();

        query.append("users").append('&');
        query.append("password=").append(encodeParam(pass)).append('&');
        query.append("level=").append(level).append('&');
        query.append("distance=").append(distance).append('&');
        query.append("time=").append(timeMs);

        HttpClient.post(race, Endpoint.SUBMIT_BATTLE.getTask(), query);
    }

    /**
     * The world-record race of this level, distance and car; the race is null when there is none.
     * The last argument is always 0 and is not sent.
     */
    public static BattleResponse fetchRecordRace(final int level, final int distance, final int carId, final int zero) throws ErrorCodeException {
        final StringBuffer query = new StringBuffer();

        query.append("users").append('&');
        query.append("level=").append(level).append('&');
        query.append("distance=").append(distance).append('&');
        query.append("car=").append(carId);

        return readBattle(HttpClient.post(null, Endpoint.FETCH_RECORD.getTask(), query));
    }

    /**
     * Claims a world record; a normal return means the server took it.
     */
    public static void submitRecord(final String pass, final int level, final int distance, final int carId, final int timeMs, final byte[] race) throws ErrorCodeException {
        final StringBuffer query = new StringBuffer();

        query.append("users").append('&');
        query.append("password=").append(encodeParam(pass)).append('&');
        query.append("level=").append(level).append('&');
        query.append("distance=").append(distance).append('&');
        query.append("car=").append(carId).append('&');
        query.append("time=").append(timeMs);

        HttpClient.post(race, Endpoint.SUBMIT_RECORD.getTask(), query);
    }

    /**
     * The player's pro-league result for the index, as text: "~~~", one separator, then seconds.
     */
    public static String requestProLeague(final String pass, final int index) throws ErrorCodeException {
        final StringBuffer query = new StringBuffer();

        query.append("users").append('&');
        query.append("password=").append(encodeParam(pass)).append('&');
        query.append("index=").append(index);

        // The reply bytes are turned into text with the platform default charset.
        return new String(HttpClient.post(null, Endpoint.PRO_LEAGUE.getTask(), query));
    }

    /**
     * Only ConfigException is mapped; any other exception from read propagates.
     */
    private static BattleResponse readBattle(final byte[] response) throws ErrorCodeException {
        try {
            final BattleResponse battle = new BattleResponse();
            new PacketReader().read(battle, response);
            return battle;
        } catch (ConfigException e) {
            throw new ErrorCodeException();
        }
    }

    /**
     * Returns this for chaining, and only has an effect if called before load().
     */
    public Sprite2 enableDownscale() {
        downscale = true;

        return this;
    }

    public Sprite2(final String path) {
        // -1 marks the size as unknown until load() or setImage runs.
        width = -1;
        height = -1;
        this.path = path;
    }

    public Sprite2(final Image image) {
        sourceImage = image;

        width = sourceImage.getWidth();
        height = sourceImage.getHeight();
    }

    /**
     * Null until load() or setImage runs.
     */
    public Image getImage() {
        return image;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String getPath() {
        return path;
    }

    public void setImage(final Image image) {
        this.image = image;

        // The size is taken from the new image as it is.
        width = image.getWidth();
        height = image.getHeight();
    }

    public boolean hasImage() {
        return image != null;
    }

    public Sprite2 setTint(final float r, final float g, final float b) {
        tintRed = r;
        tintGreen = g;
        tintBlue = b;

        tinted = true;

        return this;
    }

    /**
     * Takes image from the constructor's Image or from the resource "/" + path, using a small
     * placeholder if reading fails. It returns at once unless a tint or downscale is pending.
     * Otherwise it reads the pixels, tints the upper half, keeps only that half or downsamples,
     * and rebuilds image. A placeholder of a different colour marks running out of memory or any
     * other error.
     */
    public Sprite2 load() {
        System.out.println("Loading image: " + path);

        if (sourceImage != null) {
            image = sourceImage;
            sourceImage = null;
        } else {
            try {
                image = Image.createImage("/" + path);
            } catch (IOException e) {
                System.out.println("Error loading image: " + path);
                image = createSolidImage(0xffff0000);
            }
        }

        width = image.getWidth();
        height = image.getHeight();

        if (!tinted && !downscale) return this;

        try {
            // Pixels are read row by row, one ARGB int each, with a stride of width.
            int[] data = new int[width * height];

            image.getRGB(data, 0, width, 0, 0, width, height);

            if (tinted) {
                // the lower half of the image is the emissive mask for the upper half
                final int half = (width * height) / 2;

                // Tint channels as 0..255: 0.5 gives (int) 127.5 = 127.
                final int tr = ((int) (tintRed * 0xFF)) & 255;
                final int tg = ((int) (tintGreen * 0xFF)) & 255;
                final int tb = ((int) (tintBlue * 0xFF)) & 255;

                final int len = data.length >> 1;

                for (int illum = 0; illum < len; illum++) {
                    int a;

                    // Fully transparent pixels are left untouched.
                    if ((a = (data[illum] >>> 24)) == 0) continue;

                    int rgb = data[illum];

                    int r = (rgb >> 16) & 0xff;
                    int g = (rgb >> 8) & 0xff;
                    int b = rgb & 0xff;

                    int intensity = (r + g + b) / 3;
                    // Inverted brightness: a dark pixel gets a high value and takes little tint.
                    intensity = 255 - intensity;

                    final boolean emissive = (data[half + illum] >>> 24) == 255;
                    // The new alpha replaces the pixel's own. It starts opaque and drops by 48 for
                    // each fully transparent or out-of-range neighbour, so an isolated pixel ends
                    // at 255 - 4 * 48 = 63.
                    int outline = 255;

                    if (illum - 1 < 0 || (data[illum - 1] >>> 24) == 0) {
                        outline -= 48;
                    }

                    if (illum + 1 >= len || (data[illum + 1] >>> 24) == 0) {
                        outline -= 48;
                    }

                    if (illum - width < 0 || (data[illum - width] >>> 24) == 0) {
                        outline -= 48;
                    }

                    if (illum + width >= len || (data[illum + width] >>> 24) == 0) {
                        outline -= 48;
                    }

                    // Where the mask pixel is fully opaque, the colour changes only if the
                    // mask-side checks lowered the alpha; otherwise the original pixel stays.
                    if (emissive) {
                        outline = 255;

                        if (half + illum - 1 < len || (data[half + illum - 1] >>> 24) == 0) {
                            outline -= 48;
                        }

                        if (half + illum + 1 >= data.length || (data[half + illum + 1] >>> 24) == 0) {
                            outline -= 48;
                        }

                        if (half + illum - width < len || (data[half + illum - width] >>> 24) == 0) {
                            outline -= 48;
                        }

                        if (half + illum + width >= data.length || (data[half + illum + width] >>> 24) == 0) {
                            outline -= 48;
                        }

                        if (outline != 255) {
                            r = (intensity + (tr * (255 - intensity))) / 255;
                            g = (intensity + (tg * (255 - intensity))) / 255;
                            b = (intensity + (tb * (255 - intensity))) / 255;

                            r &= 255;
                            g &= 255;
                            b &= 255;

                            data[illum] = ColorMath.packRgb(r, g, b) | (outline << 24);
                        }
                    } else {
                        // Tint blend: a black pixel has intensity 255 and gives (255 + 0) / 255 =
                        // 1, and a white one gives the tint value. Grey 200 with tint 127 gives
                        // (55 + 127 * 200) / 255 = 99.
                        r = (intensity + (tr * (255 - intensity))) / 255;
                        g = (intensity + (tg * (255 - intensity))) / 255;
                        b = (intensity + (tb * (255 - intensity))) / 255;

                        r &= 255;
                        g &= 255;
                        b &= 255;

                        data[illum] = ColorMath.packRgb(r, g, b) | (outline << 24);
                    }
                }
            }

            if (downscale) {
                final int newWidth = width >> 1;
                // A tinted image first drops its mask half, so its height shrinks to a quarter.
                final int newHeight = tinted ? height >> 2 : height >> 1;
                // Is 1 for odd widths, where the last column is skipped.
                final int offset = width - (newWidth << 1);

                final int[] newData = new int[newWidth * newHeight];

                int i = 0;
                int j = 0;

                for (int cur = 0; cur < newData.length; cur++) {
                    int a1 = data[i] >>> 24;
                    int a2 = data[i + 1] >>> 24;
                    int a3 = data[i + width] >>> 24;
                    int a4 = data[i + width + 1] >>> 24;

                    // Each output channel is the plain average of a 2x2 block; for example, alphas
                    // 255, 255, 0 and 0 give 127.
                    int a = (a1 + a2 + a3 + a4) / 4;
                    a &= 255;

                    a1 = (data[i] >> 16) & 0xff;
                    a2 = (data[i + 1] >> 16) & 0xff;
                    a3 = (data[i + width] >> 16) & 0xff;
                    a4 = (data[i + width + 1] >> 16) & 0xff;

                    int r = (a1 + a2 + a3 + a4) / 4;
                    r &= 255;

                    a1 = (data[i] >> 8) & 0xff;
                    a2 = (data[i + 1] >> 8) & 0xff;
                    a3 = (data[i + width] >> 8) & 0xff;
                    a4 = (data[i + width + 1] >> 8) & 0xff;

                    int g = (a1 + a2 + a3 + a4) / 4;
                    g &= 255;

                    a1 = data[i] & 0xff;
                    a2 = data[i + 1] & 0xff;
                    a3 = data[i + width] & 0xff;
                    a4 = data[i + width + 1] & 0xff;

                    int b = (a1 + a2 + a3 + a4) / 4;
                    b &= 255;

                    newData[cur] = (a << 24) | (r << 16) | (g << 8) | b;

                    i += 2;
                    j += 2;

                    // At the end of a row pair, skips the unused odd column and the second row.
                    // With width 5, i goes 0, 2, 4 and then jumps by 1 + 5 to 10.
                    if (j + offset == width) {
                        i += offset + width;
                        j = 0;
                    }
                }

                image = Image.createRGBImage(newData, newWidth, newHeight, true);

                width = newWidth;
                height = newHeight;
            } else {
                // Without downscale only the tinted upper half is kept; this branch runs only for
                // tinted images.
                image = Image.createRGBImage(data, width, height >> 1, true);
                height >>= 1;
            }
        } catch (OutOfMemoryError e) {
            System.out.println("Error loading image: " + path + " change color. Not enough memory");
            image = createSolidImage(0xff0000ff);
        } catch (Exception e) {
            System.out.println("Error loading image: " + path + " change color. " + e.toString());
            image = createSolidImage(0xff00ff00);
        }

        // Requests collection of the pixel arrays just dropped.
        System.gc();

        tinted = false;

        return this;
    }

    /**
     * Draws the whole image with its top-left at cx, cy and the rotation snapped to a quarter
     * turn, then restores the clip, colour and transform.
     */
    public void draw(final GraphicsContext g, final float cx, final float cy, final float rotation) {
        g.saveClip();
        g.setAngle(rotation);

        g.drawRegion(image, 0, 0, width, height, cx, cy);

        g.restoreClip();
    }

    /**
     * Draws one cell of a grid of cols by rows, counted row by row. With width 96 and 3 columns
     * the cells are 32 wide, so frame 4 is column 1, row 1, read from x 32.
     */
    public void drawFrame(final GraphicsContext g, final float cx, final float cy, final int cols, final int rows, final int frame, final float rotation) {
        final int cellWidth = width / cols;
        final int cellHeight = height / rows;
        final int x = frame % cols;
        final int y = frame / cols;

        g.saveClip();
        g.setAngle(rotation);

        g.drawRegion(image, x * cellWidth, y * cellHeight, cellWidth, cellHeight, cx, cy);

        g.restoreClip();
    }

    /**
     * Builds a 10x10 marker: a filled square, then two nested outlines at offsets 1 and 3 in the
     * given colour, since mode 2 makes drawRect outline.
     */
    private static Image createSolidImage(final int color) {
        final Image image = Image.createImage(10, 10);

        final ColorValue rgb = new ColorValue();
        rgb.setRgb(0xffffffff);
        rgb.setMode(1);

        final GraphicsContext g = new GraphicsContext(image.getGraphics(), 10, 10);
        g.drawRect(0, 0, 10, 10, rgb);

        rgb.setRgb(color);
        rgb.setMode(2);

        g.drawRect(1, 1, 7, 7, rgb);
        g.drawRect(3, 3, 3, 3, rgb);

        return image;
    }
}
