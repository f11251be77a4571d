#!/usr/bin/env python3
"""Writes sample.pdf next to this script: the small PDF the stand-in library server serves
(plain PDF 1.4, four pages of Helvetica text in uncompressed streams, a correct xref table)."""
import os

PAGES = [
    ("Chapter 1: The Reading Room",
     ["The reading room opens at nine every morning.",
      "Long tables stand under tall windows, and the",
      "librarian keeps a lamp on the desk by the door.",
      "Readers borrow books for thirty days and may",
      "renew a loan once the end date draws near."]),
    ("Chapter 2: The Lighthouse Keeper",
     ["On the island a lighthouse keeper kept a diary.",
      "Each night he wrote down the ships he had seen,",
      "the colour of the sea and the strength of the wind.",
      "The diary was later given to the city library,",
      "where it is still read by visitors today."]),
    ("Chapter 3: Maps and Rivers",
     ["A map shows the river bending twice before the sea.",
      "Travellers followed the river to find the old port,",
      "and the port grew into a market town of stone.",
      "Merchants brought paper, ink and printed pages,",
      "and the first bookshop opened near the bridge."]),
    ("Chapter 4: Returning a Book",
     ["When a loan ends the book goes back to the shelf.",
      "Another reader may have reserved it already,",
      "so the librarian sets it aside with a small card.",
      "A returned book is checked, dusted and stamped,",
      "and then it waits for its next journey."]),
]


def text_stream(title, lines, number):
    out = ["BT", "/F1 18 Tf", "40 540 Td", "(%s) Tj" % title, "/F1 12 Tf", "0 -36 Td"]
    for line in lines:
        out += ["(%s) Tj" % line, "0 -20 Td"]
    out += ["ET", "BT", "/F1 10 Tf", "200 30 Td", "(- %d -) Tj" % number, "ET"]
    return "\n".join(out).encode("latin-1")


def main():
    objects = []  # bodies of objects 1..n
    n_pages = len(PAGES)
    # 1 catalog, 2 pages, 3 font, then per page: page object, content stream
    page_ids = [4 + 2 * i for i in range(n_pages)]
    objects.append(b"<< /Type /Catalog /Pages 2 0 R >>")
    objects.append(("<< /Type /Pages /Kids [%s] /Count %d >>"
                    % (" ".join("%d 0 R" % p for p in page_ids), n_pages)).encode())
    objects.append(b"<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>")
    for i, (title, lines) in enumerate(PAGES):
        content_id = page_ids[i] + 1
        objects.append(("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 420 595] "
                        "/Resources << /Font << /F1 3 0 R >> >> /Contents %d 0 R >>" % content_id).encode())
        stream = text_stream(title, lines, i + 1)
        objects.append(b"<< /Length %d >>\nstream\n" % len(stream) + stream + b"\nendstream")
    pdf = bytearray(b"%PDF-1.4\n%\xe2\xe3\xcf\xd3\n")
    offsets = []
    for number, body in enumerate(objects, start=1):
        offsets.append(len(pdf))
        pdf += b"%d 0 obj\n" % number + body + b"\nendobj\n"
    xref = len(pdf)
    pdf += b"xref\n0 %d\n" % (len(objects) + 1)
    pdf += b"0000000000 65535 f \n"
    for off in offsets:
        pdf += b"%010d 00000 n \n" % off
    pdf += b"trailer\n<< /Size %d /Root 1 0 R >>\nstartxref\n%d\n%%%%EOF\n" % (len(objects) + 1, xref)
    with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "sample.pdf"), "wb") as f:
        f.write(pdf)


if __name__ == "__main__":
    main()
