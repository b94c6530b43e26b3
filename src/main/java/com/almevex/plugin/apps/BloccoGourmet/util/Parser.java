/*
 * Turns a DOM tree of a gourmet search response into a GourmetSearchResult by walking element
 * children one level at a time. parse hands the given node to parseResults, which reads the count
 * fields, builds one ShopData per shop element through parseShop and records an error element
 * through parseError. parseShop calls its own helpers for the genre, budget, photo, urls and
 * coupon_urls groups. Every level reads text with getNodeValue and skips non-element children and
 * unrecognised element names. All parsed data goes into the single result field of the instance,
 * so each later parse call on the same Parser adds more shops to the same list and overwrites the
 * other fields.
 */
package com.almevex.plugin.apps.BloccoGourmet.util;

import com.almevex.plugin.apps.BloccoGourmet.entity.ErrorMessage;
import com.almevex.plugin.apps.BloccoGourmet.entity.GourmetSearchResult;
import com.almevex.plugin.apps.BloccoGourmet.entity.ShopData;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * グルメ検索結果のXMLを解析するParser。
 */
public class Parser {

    @SuppressWarnings("unused")
    private static final String TAG = Parser.class.getSimpleName();
    /** デバッグ用 */
    @SuppressWarnings("unused")
    private static final boolean DEBUG = false;

    /**
     * Written by parseResults and parseError and returned by parse. It is created once per Parser
     * and never reset, so its shop list keeps growing with every parse call on the same instance.
     */
    private GourmetSearchResult result = new GourmetSearchResult();

    /**
     * 指定のノードを解析する
     * @param node ノード
     * @return 解析結果
     */
    public GourmetSearchResult parse(Node node) {
        // Parsing fills the result field in place, and the object returned is that same field.
        parseResults(node);

        return result;
    }

    /**
     * resultsの解析
     * @param node ノード
     * @throws NumberFormatException 件数が数値でない場合
     */
    public void parseResults(Node node) {
        // Only the direct children of node are read, so the caller must pass the element that
        // directly contains api_version, shop and the other fields. Matches deeper in the tree are
        // not searched.
        NodeList itemList = node.getChildNodes();
        for (int i = 0; i < itemList.getLength(); i++) {
            Node n = itemList.item(i);
            String nodeName;
            // Whitespace text, comments and other non-element children fall to default and are
            // skipped. Element names that match no branch below are skipped too.
            switch (n.getNodeType()) {
                case Node.ELEMENT_NODE: {
                    nodeName = n.getNodeName();
                    // When a name repeats, the later element overwrites the earlier value, except
                    // shop, which appends. The three counts go through Integer.valueOf, which does
                    // not trim, so text such as " 10" or an empty element throws
                    // NumberFormatException out of parse and leaves result partly filled.
                    if (nodeName.equals("api_version")) {
                        // API仕様バージョン
                        result.apiVersion = getNodeValue(n);
                    } else if (nodeName.equals("results_available")) {
                        // 検索総数
                        result.resultsAvailable = Integer.valueOf(getNodeValue(n));
                    } else if (nodeName.equals("results_returned")) {
                        // 取得件数
                        result.resultsReturned = Integer.valueOf(getNodeValue(n));
                    } else if (nodeName.equals("results_start")) {
                        // 取得開始位置
                        result.resultsStart = Integer.valueOf(getNodeValue(n));
                    } else if (nodeName.equals("shop")) {
                        // 店舗リスト
                        ShopData shop = parseShop(n);
                        // Shops are appended in document order, so list index 0 is the first shop
                        // element.
                        result.resultsShopList.add(shop);
                    } else if (nodeName.equals("error")) {
                        // エラーメッセージ
                        parseError(n);
                    }
                }
                break;
                default:
                    break;
            }
        }
    }

    /**
     * shopの解析
     * @param node ノード
     * @return 店舗データ
     */
    public ShopData parseShop(Node node) {
        // A new ShopData is made for each shop element. Any field whose child element is absent
        // keeps whatever the ShopData constructor gives it.
        ShopData shopData = new ShopData();
        NodeList itemList = node.getChildNodes();
        for (int i = 0; i < itemList.getLength(); i++) {
            Node n = itemList.item(i);
            String nodeName;
            switch (n.getNodeType()) {
                case Node.ELEMENT_NODE: {
                    nodeName = n.getNodeName();
                    // The same rules hold as in parseResults: for a repeated name the last element
                    // wins. lat and lng go through Double.valueOf, so non-numeric or empty text
                    // throws NumberFormatException and aborts the whole parse. The nested groups
                    // are handed to helpers that write straight into this shopData.
                    if (nodeName.equals("id")) {
                        // 店舗ID
                        shopData.id = getNodeValue(n);
                    } else if (nodeName.equals("name")) {
                        // 店舗名
                        shopData.name = getNodeValue(n);
                    } else if (nodeName.equals("name_kana")) {
                        // 店舗名カナ
                        shopData.nameKana = getNodeValue(n);
                    } else if (nodeName.equals("catch")) {
                        // 店舗説明
                        shopData.description = getNodeValue(n);
                    } else if (nodeName.equals("address")) {
                        // 店舗所在地
                        shopData.address = getNodeValue(n);
                    } else if (nodeName.equals("access")) {
                        // 店舗最寄り駅
                        shopData.access = getNodeValue(n);
                    } else if (nodeName.equals("open")) {
                        // 店舗営業時間
                        shopData.shopHours = getNodeValue(n);
                    } else if (nodeName.equals("close")) {
                        // 店舗定休日
                        shopData.shopHoliday = getNodeValue(n);
                    } else if (nodeName.equals("capacity")) {
                        // 席数
                        shopData.capacity = getNodeValue(n);
                    } else if (nodeName.equals("lat")) {
                        // 緯度
                        shopData.latitude = Double.valueOf(getNodeValue(n));
                    } else if (nodeName.equals("lng")) {
                        // 経度
                        shopData.longitude = Double.valueOf(getNodeValue(n));
                    } else if (nodeName.equals("genre")) {
                        // ジャンルID、ジャンル名等
                        parseGenre(n, shopData);
                    } else if (nodeName.equals("budget")) {
                        // 予算コード、平均予算等
                        parseBudget(n, shopData);
                    } else if (nodeName.equals("photo")) {
                        // 写真
                        parsePhoto(n, shopData);
                    } else if (nodeName.equals("urls")) {
                        // URL
                        parseUrls(n, shopData);
                    } else if (nodeName.equals("coupon_urls")) {
                        // スマートフォン向けクーポンURL
                        parseCouponUrls(n, shopData);
                    } else if (nodeName.equals("ktai_coupon")) {
                        // モバイルクーポン有無
                        if (getNodeValue(n).equals("0")) {
                            shopData.hasMobileCoupon = true;
                        } else {
                            shopData.hasMobileCoupon = false;
                        }
                    }

                }
                break;
                default:
                    break;
            }
        }
        return shopData;
    }

    /**
     * genreの解析
     * @param node ノード
     * @param shop 店舗データ
     */
    private void parseGenre(Node node, ShopData shop) {
        NodeList itemList = node.getChildNodes();
        for (int i = 0; i < itemList.getLength(); i++) {
            Node n = itemList.item(i);
            String nodeName;
            switch (n.getNodeType()) {
                case Node.ELEMENT_NODE: {
                    nodeName = n.getNodeName();
                    // code, name and catch map to genreCode, genreName and genreDescription. Any
                    // other child is ignored, and for a repeated name the last value is kept.
                    if (nodeName.equals("code")) {
                        // ジャンルコード
                        shop.genreCode = getNodeValue(n);
                    } else if (nodeName.equals("name")) {
                        // ジャンル名称
                        shop.genreName = getNodeValue(n);
                    } else if (nodeName.equals("catch")) {
                        // ジャンル説明
                        shop.genreDescription = getNodeValue(n);
                    }
                }
                break;
                default:
                    break;
            }
        }
    }

    /**
     * budgetの解析
     * @param node ノード
     * @param shop 店舗データ
     */
    private void parseBudget(Node node, ShopData shop) {
        // All budget values, including average, are kept as strings, so nothing here parses
        // numbers or can throw.
        NodeList itemList = node.getChildNodes();
        for (int i = 0; i < itemList.getLength(); i++) {
            Node n = itemList.item(i);
            String nodeName;
            switch (n.getNodeType()) {
                case Node.ELEMENT_NODE: {
                    nodeName = n.getNodeName();
                    if (nodeName.equals("code")) {
                        // 予算コード
                        shop.budgetCode = getNodeValue(n);
                    } else if (nodeName.equals("name")) {
                        // 予算名称
                        shop.budgetName = getNodeValue(n);
                    } else if (nodeName.equals("average")) {
                        // 平均予算
                        shop.budgetAverage = getNodeValue(n);
                    }
                }
                break;
                default:
                    break;
            }
        }
    }

    /**
     * photoの解析
     * @param node ノード
     * @param shopData 店舗データ
     */
    public void parsePhoto(Node node, ShopData shopData) {
        // There are two nested levels: photo holds pc and mobile groups, and each group holds size
        // elements. pc keeps l, m and s, while mobile keeps only l and s, so an m under mobile is
        // ignored.
        NodeList itemList = node.getChildNodes();
        for (int i = 0; i < itemList.getLength(); i++) {
            Node n = itemList.item(i);
            String nodeName;
            switch (n.getNodeType()) {
                case Node.ELEMENT_NODE: {
                    nodeName = n.getNodeName();
                    if (nodeName.equals("pc")) {
                        // PC向け
                        NodeList itemListChild = n.getChildNodes();
                        // The inner loop applies the same element-only filter to the children of
                        // pc, so whitespace between l, m and s is skipped.
                        for (int j = 0; j < itemListChild.getLength(); j++) {
                            Node nChild = itemListChild.item(j);
                            switch (nChild.getNodeType()) {
                                case Node.ELEMENT_NODE: {
                                    String nodeNameChild = nChild.getNodeName();
                                    if (nodeNameChild.equals("l")) {
                                        // 大サイズ
                                        shopData.photoPcLarge = getNodeValue(nChild);
                                    } else if (nodeNameChild.equals("m")) {
                                        // 中サイズ
                                        shopData.photoPcMedium = getNodeValue(nChild);
                                    } else if (nodeNameChild.equals("s")) {
                                        // 小サイズ
                                        shopData.photoPcSmall = getNodeValue(nChild);
                                    }
                                }
                                break;
                                default:
                                    break;
                            }
                        }
                    } else if (nodeName.equals("mobile")) {
                        // モバイル向け
                        NodeList itemListChild = n.getChildNodes();
                        for (int j = 0; j < itemListChild.getLength(); j++) {
                            Node nChild = itemListChild.item(j);
                            switch (nChild.getNodeType()) {
                                case Node.ELEMENT_NODE: {
                                    String nodeNameChild = nChild.getNodeName();
                                    if (nodeNameChild.equals("l")) {
                                        // 大サイズ
                                        shopData.photoMobileLarge = getNodeValue(nChild);
                                    } else if (nodeNameChild.equals("s")) {
                                        // 小サイズ
                                        shopData.photoMobileSmall = getNodeValue(nChild);
                                    }
                                }
                                break;
                                default:
                                    break;
                            }
                        }
                    }
                }
                break;
                default:
                    break;
            }
        }
    }

    /**
     * urlsの解析
     * @param node ノード
     * @param shop 店舗データ
     */
    private void parseUrls(Node node, ShopData shop) {
        // Only the pc URL is kept; any other child of urls is ignored.
        NodeList itemList = node.getChildNodes();
        for (int i = 0; i < itemList.getLength(); i++) {
            Node n = itemList.item(i);
            String nodeName;
            switch (n.getNodeType()) {
                case Node.ELEMENT_NODE: {
                    nodeName = n.getNodeName();
                    // PC用店舗URL
                    if (nodeName.equals("pc")) {
                        shop.uri = getNodeValue(n);
                    }
                }
                break;
                default:
                    break;
            }
        }
    }

    /**
     * couponUrlsの解析
     * @param node ノード
     * @param shop 店舗データ
     */
    private void parseCouponUrls(Node node, ShopData shop) {
        // Only the sp entry is kept; other children of coupon_urls are ignored.
        NodeList itemList = node.getChildNodes();
        for (int i = 0; i < itemList.getLength(); i++) {
            Node n = itemList.item(i);
            String nodeName;
            switch (n.getNodeType()) {
                case Node.ELEMENT_NODE: {
                    nodeName = n.getNodeName();
                    // スマートフォン向けクーポンURL
                    if (nodeName.equals("sp")) {
                        shop.couponUriSmartphone = getNodeValue(n);
                    }
                }
                break;
                default:
                    break;
            }
        }
    }

    /**
     * Errorの解析
     * @param node ノード
     */
    private void parseError(Node node) {
        // A fresh ErrorMessage is built for each error element and replaces any earlier one in
        // result, so with several error elements only the last survives. If the element has no
        // message child, setMessage is never called.
        ErrorMessage errorMessage = new ErrorMessage();
        NodeList itemList = node.getChildNodes();
        for (int i = 0; i < itemList.getLength(); i++) {
            Node n = itemList.item(i);
            String nodeName;
            switch (n.getNodeType()) {
                case Node.ELEMENT_NODE: {
                    nodeName = n.getNodeName();
                    if (nodeName.equals("message")) {
                        errorMessage.setMessage(getNodeValue(n));
                    }
                }
                break;
                default:
                    break;
            }
        }
        // This is assigned even when no message child was found, so a non-null result.errorMessage
        // shows that an error element appeared, whatever its content.
        result.errorMessage = errorMessage;
    }

    /**
     * 取得したノードの値を文字列にして結合して返す
     * @param node ノード
     * @return 値
     */
    private String getNodeValue(Node node) {
        // Joins the values of direct text and CDATA children in order, so text "ab" followed by
        // CDATA "c" gives "abc". Text inside nested child elements is ignored, and an element with
        // no text yields the empty string rather than null.
        StringBuilder builder = new StringBuilder();
        NodeList itemList = node.getChildNodes();
        for (int i = 0; i < itemList.getLength(); i++) {
            Node n = itemList.item(i);
            switch (n.getNodeType()) {
                case Node.TEXT_NODE:
                    // Values are appended as they are, without trimming, so surrounding whitespace
                    // reaches the caller.
                    builder.append(n.getNodeValue());
                    break;
                case Node.CDATA_SECTION_NODE:
                    builder.append(n.getNodeValue());
                    break;
                default:
                    break;
            }
        }
        return builder.toString();
    }
}
