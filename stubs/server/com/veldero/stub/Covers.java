package com.veldero.stub;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Cover images of the stand-in server: bookdoc/&lt;from&gt;-&lt;to&gt;/&lt;bookId&gt;/cover/small.png,
 * where from-to is the block of 10000 ids holding the book (the app fetches them with a bodyless
 * POST). Each book gets a small PNG in a colour of its own; unknown books and wrong blocks get 404.
 */
final class Covers extends Endpoint {

    private static final Pattern PATH = Pattern.compile("/bookdoc/(\\d+)-(\\d+)/(\\d+)/cover/small\\.png");

    @Override
    protected Reply serve(Request q) throws IOException {
        Matcher m = PATH.matcher(q.path());
        if (!m.matches())
            return Reply.notFound();
        long id = Long.parseLong(m.group(3));
        long from = (id - 1) / 10000 * 10000 + 1;
        if (!q.library.books.containsKey(id) || Long.parseLong(m.group(1)) != from
                || Long.parseLong(m.group(2)) != from + 9999)
            return Reply.notFound();
        BufferedImage img = new BufferedImage(60, 80, BufferedImage.TYPE_INT_RGB);
        int[] pixels = new int[60 * 80];
        java.util.Arrays.fill(pixels, Color.HSBtoRGB((id * 0.618034f) % 1f, 0.55f, 0.85f));
        img.setRGB(0, 0, 60, 80, pixels, 0, 60);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return new Reply(200, "image/png", out.toByteArray());
    }
}
