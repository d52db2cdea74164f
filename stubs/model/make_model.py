#!/usr/bin/python3
# A stand-in for the opus-mt-en-zh translation model (Marian, ONNX export), for runs and tests
# where the real one can't be downloaded. It translates a few English words word for word, keeping
# straight quotes:
#
#     /usr/bin/python3 stubs/model/make_model.py OUTDIR
#
# writes OUTDIR/onnx/encoder_model_quantized.onnx, OUTDIR/onnx/decoder_model_quantized.onnx and
# OUTDIR/tokenizer.json, the layout of the download site, so a file: URL of OUTDIR can be the
# download base (-Dcjr.models=file:/abs/OUTDIR/); the app's own model folder, the one given to
# Translator.use, holds the three files side by side. Debian's python3-onnx and python3-numpy are
# needed, hence /usr/bin/python3 rather than a pyenv or venv python.
#
# The vocabulary has the real model's 65001 ids: 0 is </s>, 1 <unk>, 5 the >>cmn_Hans<< tag and
# 65000 <pad>; the ids between the known pieces and <pad> are fillers starting with ">>", which
# Translator never segments into. The encoder looks each source id up in a table of one-hot rows
# (zero for the tag, </s>, fillers and <pad>). At output position t the decoder picks the t-th one-hot
# row, maps it to its Chinese id and gives that id a logit of 30 (all others 0); past the last
# row the pick is all zero, which maps to </s>. Unknown words come out as <unk>, which decoding
# drops; Chinese pieces in the source are copied.
import json
import os
import sys

import numpy as np
from onnx import TensorProto, helper, numpy_helper, save

EOS, UNK, LANG, PAD, SIZE = 0, 1, 5, 65000, 65001

# English piece -> Chinese piece; punctuation maps to itself.
WORDS = [("▁I", "我"), ("▁We", "我们"), ("▁we", "我们"), ("▁You", "你"), ("▁you", "你"),
         ("▁love", "爱"), ("▁loves", "爱"), ("▁God", "上帝"), ("▁Jesus", "耶稣"),
         ("▁Lord", "主"), ("▁pray", "祷告"), ("▁Every", "每"), ("▁every", "每"),
         ("▁day", "天"), (".", "."), (",", ","), ("?", "?"), ("!", "!")]
# The words also stand inside a word, as after an opening quote, and the quote maps to itself.
WORDS += [(en[1:], zh) for en, zh in WORDS if en.startswith("▁")] + [('"', '"')]


def vocabulary():
    pieces = ["</s>", "<unk>", ".", ",", "?", ">>cmn_Hans<<", "!"]
    for en, zh in WORDS:
        for p in (en, zh):
            if p not in pieces:
                pieces.append(p)
    known = len(pieces)
    pieces += [">>unused%d<<" % i for i in range(known, PAD)] + ["<pad>"]
    return pieces, known


def tables(pieces, known):
    """The encoder's rows, one per known id plus an empty last row for the ids after them, and
    the decoder's code -> target id table; code 0 stands for an empty row and means </s>."""
    target = dict(WORDS)
    codes = [EOS]
    code_of = {}
    for i in range(known):
        if i not in (EOS, LANG):
            to = pieces.index(target.get(pieces[i], pieces[i]))
            if to not in codes:
                codes.append(to)
            code_of[i] = codes.index(to)
    rows = np.zeros((known + 1, len(codes)), np.float32)
    for i, code in code_of.items():
        rows[i, code] = 1
    return rows, np.array(codes, np.int64)


def const(name, value):
    return helper.make_node("Constant", [], [name], value=numpy_helper.from_array(np.asarray(value), name))


def encoder(rows):
    d = rows.shape[1]
    nodes = [
        const("last", np.array(rows.shape[0] - 1, np.int64)),
        const("rows", rows),
        const("last_axis", np.array([2], np.int64)),
        # Ids past the known pieces (fillers, <pad>) share the last, empty row.
        helper.make_node("Min", ["input_ids", "last"], ["clamped"]),
        helper.make_node("Gather", ["rows", "clamped"], ["embedded"]),
        helper.make_node("Cast", ["attention_mask"], ["mask"], to=TensorProto.FLOAT),
        helper.make_node("Unsqueeze", ["mask", "last_axis"], ["mask3"]),
        helper.make_node("Mul", ["embedded", "mask3"], ["last_hidden_state"]),
    ]
    graph = helper.make_graph(nodes, "encoder", [
        helper.make_tensor_value_info("input_ids", TensorProto.INT64, ["batch", "source"]),
        helper.make_tensor_value_info("attention_mask", TensorProto.INT64, ["batch", "source"]),
    ], [helper.make_tensor_value_info("last_hidden_state", TensorProto.FLOAT, ["batch", "source", d])])
    return graph


def decoder(codes):
    d = len(codes)
    nodes = [
        const("codes", codes),
        const("size", np.array([SIZE], np.int64)),
        const("off_on", np.array([0, 30], np.float32)),
        const("zero", np.array(0, np.float32)),
        const("step", np.array(1, np.float32)),
        const("one", np.array(1, np.int64)),
        const("last_axis", np.array([2], np.int64)),
        const("middle_axis", np.array([1], np.int64)),
        const("source_axis", np.array(1, np.int64)),
        # content[b, s]: 1 for a source position holding a word or mark, 0 for tag, </s>, mask.
        helper.make_node("ReduceSum", ["encoder_hidden_states", "last_axis"], ["sum"], keepdims=0),
        helper.make_node("Cast", ["encoder_attention_mask"], ["mask"], to=TensorProto.FLOAT),
        helper.make_node("Mul", ["sum", "mask"], ["content"]),
        # rank[b, s]: how many content positions come before s.
        helper.make_node("CumSum", ["content", "source_axis"], ["rank"], exclusive=1),
        # t = 0 .. length - 1, the decoder's positions.
        helper.make_node("Shape", ["input_ids"], ["ids_shape"]),
        helper.make_node("Gather", ["ids_shape", "one"], ["length"]),
        helper.make_node("Cast", ["length"], ["length_f"], to=TensorProto.FLOAT),
        helper.make_node("Range", ["zero", "length_f", "step"], ["t"]),
        helper.make_node("Unsqueeze", ["t", "middle_axis"], ["t_col"]),
        # pick[b, t, s] = 1 where s is the t-th content position.
        helper.make_node("Unsqueeze", ["rank", "middle_axis"], ["rank3"]),
        helper.make_node("Equal", ["rank3", "t_col"], ["hit"]),
        helper.make_node("Cast", ["hit"], ["hit_f"], to=TensorProto.FLOAT),
        helper.make_node("Unsqueeze", ["content", "middle_axis"], ["content3"]),
        helper.make_node("Mul", ["hit_f", "content3"], ["pick"]),
        # The picked row's code (0 when nothing is left), its target id, and one-hot logits.
        helper.make_node("MatMul", ["pick", "encoder_hidden_states"], ["picked"]),
        helper.make_node("ArgMax", ["picked"], ["code"], axis=2, keepdims=0),
        helper.make_node("Gather", ["codes", "code"], ["target"]),
        helper.make_node("OneHot", ["target", "size", "off_on"], ["logits"], axis=-1),
    ]
    graph = helper.make_graph(nodes, "decoder", [
        helper.make_tensor_value_info("input_ids", TensorProto.INT64, ["batch", "target"]),
        helper.make_tensor_value_info("encoder_hidden_states", TensorProto.FLOAT, ["batch", "source", d]),
        helper.make_tensor_value_info("encoder_attention_mask", TensorProto.INT64, ["batch", "source"]),
    ], [helper.make_tensor_value_info("logits", TensorProto.FLOAT, ["batch", "target", SIZE])])
    return graph


def write(graph, path):
    model = helper.make_model(graph, producer_name="make_model.py",
                              opset_imports=[helper.make_opsetid("", 17)])
    model.ir_version = 8
    save(model, path)


def main():
    if len(sys.argv) != 2:
        sys.exit("usage: make_model.py OUTDIR")
    out = sys.argv[1]
    os.makedirs(os.path.join(out, "onnx"), exist_ok=True)
    pieces, known = vocabulary()
    rows, codes = tables(pieces, known)
    write(encoder(rows), os.path.join(out, "onnx", "encoder_model_quantized.onnx"))
    write(decoder(codes), os.path.join(out, "onnx", "decoder_model_quantized.onnx"))
    vocab = [[p, -100.0 if i >= known or i in (EOS, UNK, LANG) else -5.0] for i, p in enumerate(pieces)]
    with open(os.path.join(out, "tokenizer.json"), "w", encoding="utf-8") as f:
        json.dump({"model": {"type": "Unigram", "unk_id": UNK, "vocab": vocab}}, f,
                  ensure_ascii=False, separators=(",", ":"))


if __name__ == "__main__":
    main()
